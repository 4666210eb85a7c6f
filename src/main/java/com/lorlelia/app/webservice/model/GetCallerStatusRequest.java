/*
 * Sends the caller id, email, registration id, a fixed 1, the country ISO code and the validation
 * key to getCallerStatusInfo, and returns the String reply.
 */
package com.lorlelia.app.webservice.model;

/**
 * 
 * @description Caller status request
 */
public class GetCallerStatusRequest extends GetCallerInfoRequest {
    private final String regId;
	private final String countryIso;
    private final String email;

    public GetCallerStatusRequest(String callerId, String validationKey, String email, String regId, String countryIso) {
		super(callerId, validationKey);
        this.email = email;
        this.regId = regId;
		this.countryIso = countryIso;
	}
	@Override
	public String loadDataFromNetwork() {
		// The argument order differs from the constructor's, where the validation key comes second
		// and email third.
		return getEndpoint().getCallerStatusInfo(callerId, email, regId, 1, countryIso, validationKey);
	}

    @Override
    public String getIdentifier(){
		return null;
	}
}
