package com.lorlelia.app.webservice.model;

/**
 * 
 * @description Rating execution for calls
 */
public class RateCallRequest extends GetCallerInfoRequest {
    private final float rating;

    public RateCallRequest(String callerId, String validationKey, float rating) {
        super(callerId, validationKey);
        this.rating = rating;
    }

    @Override
    public String loadDataFromNetwork() {
        // The rating is sent unchanged as a float; this class applies no range check.
        return getEndpoint().rateCall(callerId, rating, validationKey);
    }
    @Override
    public String getIdentifier() {
        return null;
    }
}
