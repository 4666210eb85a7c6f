/*
 * Fetches SMS data by passing the stored token to the endpoint's getSMS call on the MobileApp base
 * URL, and returns the parsed GenericHttpResponse, whose elements list holds SMSResponse entries.
 * It extends BaseRequest directly, so it carries no validation key.
 */
package com.lorlelia.app.webservice.model;

import com.lorlelia.app.webservice.Global012ApiEndpoint;
import com.lorlelia.app.webservice.base.request.BaseRequest;
import com.octo.android.robospice.persistence.DurationInMillis;

/**
 * 
 * @description An implementation of {@link BaseRequest} to make a request to retrieve SMS data.
 */
public class GetSMSRequest extends BaseRequest<Global012ApiEndpoint, GenericHttpResponse>{
	private final String token;

	public GetSMSRequest(String token) {
        super(Global012ApiEndpoint.class, GenericHttpResponse.class, "https://webapi.service.example/api/MobileApp");
		this.token = token;
	}

    @Override
    public GenericHttpResponse loadDataFromNetwork() {
		return getEndpoint().getSMS(token);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCacheDuration() {
        // A cached reply is never treated as fresh, so stale SMS data is not served from the
        // cache.
        return DurationInMillis.ALWAYS_EXPIRED;
    }
	@Override
	public String getIdentifier() {
		return null;
	}
}
