/*
 * Base for requests that call Global012ApiEndpoint and carry a validation key. It fixes the
 * endpoint class and the Object result type, defaults the server to the MobileApp base URL and
 * marks results ALWAYS_EXPIRED, and it leaves loadDataFromNetwork and getIdentifier to subclasses.
 */
package com.lorlelia.app.webservice.model;

import com.lorlelia.app.webservice.Global012ApiEndpoint;
import com.lorlelia.app.webservice.base.request.BaseRequest;
import com.octo.android.robospice.persistence.DurationInMillis;

/**
 * 
 * @description  Base request against the API endpoint that carries a validation key
 */
public abstract class GenericHttpRequest extends BaseRequest<Global012ApiEndpoint, Object> {
	/**
	 * Delegates to the two-argument form so that validationKey is assigned in one place.
	 */
	public GenericHttpRequest(String validationKey) {
		this(validationKey, "https://webapi.service.example/api/MobileApp");
	}

    public GenericHttpRequest(String validationKey, String baseServerUrl) {
        super(Global012ApiEndpoint.class, Object.class, baseServerUrl);
        this.validationKey = validationKey;
    }

    /**
     * Final, so each constructor path must assign it exactly once; subclasses read it when they
     * build their endpoint calls.
     */
    protected final String validationKey;
	@Override
    public abstract Object loadDataFromNetwork() throws Exception;

    @Override
    public long getCacheDuration() {
        return DurationInMillis.ALWAYS_EXPIRED;
    }

	@Override
	public abstract String getIdentifier();
}
