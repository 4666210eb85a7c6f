/*
 * Sends an SMS by passing a token, the caller id, a destination id and the message text to the
 * endpoint's sendSMS call, and returns the parsed GenericHttpResponse. It targets a separate SMS
 * server rather than the MobileApp base URL that most other requests use.
 */
package com.lorlelia.app.webservice.model;

import com.lorlelia.app.webservice.Global012ApiEndpoint;
import com.lorlelia.app.webservice.base.request.BaseRequest;
import com.octo.android.robospice.persistence.DurationInMillis;

/**
 * 
 * @description Request to send an SMS.
 */
public class SendSMSRequest extends BaseRequest<Global012ApiEndpoint, GenericHttpResponse>{
    private final String token;
    private final String callerId;
    private final String destId;
    private final String message;
    private final String validationKey;

    public SendSMSRequest(String token, String callerId, String destId, String message, String validationKey) {
        // Because the service keys adapters by URL and endpoints by URL plus class, this request
        // is looked up under different keys from the MobileApp requests.
        super(Global012ApiEndpoint.class, GenericHttpResponse.class, "https://smsapi.service.example");
        this.token = token;
        this.callerId = callerId;
        this.destId = destId;
        this.message = message;
        this.validationKey = validationKey;
    }

    @Override
    public GenericHttpResponse loadDataFromNetwork() {
        return getEndpoint().sendSMS(token, callerId, destId, message);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public long getCacheDuration() {
        // A cached reply is never treated as fresh, so a repeated execution is not answered from
        // the cache.
        return DurationInMillis.ALWAYS_EXPIRED;
    }

    @Override
    public Object getIdentifier() {
        return null;
    }
}
