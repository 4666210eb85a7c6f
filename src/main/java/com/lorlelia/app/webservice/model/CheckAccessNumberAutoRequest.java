/*
 * Calls the endpoint's argument-free checkAccessNumberAutoLoad against the fixed MobileApp base
 * URL and returns the String reply.
 */
package com.lorlelia.app.webservice.model;

import com.lorlelia.app.webservice.Global012ApiEndpoint;
import com.lorlelia.app.webservice.base.request.BaseRequest;
import com.octo.android.robospice.persistence.DurationInMillis;

public class CheckAccessNumberAutoRequest extends BaseRequest<Global012ApiEndpoint, String> {

    public CheckAccessNumberAutoRequest() {
        super(Global012ApiEndpoint.class, String.class, "https://webapi.service.example/api/MobileApp");
    }

	@Override
	public String loadDataFromNetwork() {
		return getEndpoint().checkAccessNumberAutoLoad();
	}
    /**
     * ALWAYS_EXPIRED means a cached copy is never treated as fresh, so the check runs against the
     * server again.
     */
    @Override
    public long getCacheDuration() {
        return DurationInMillis.ALWAYS_EXPIRED;
    }

	@Override
	public Object getIdentifier() {
		return null;
	}
}
