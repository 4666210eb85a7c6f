/*
 * Asks the endpoint's sendVerificationSMS call to send a verification SMS for the caller id with
 * the validation key, passing the MobileApp base URL explicitly through the three-argument
 * constructor.
 */
package com.lorlelia.app.webservice.model;

/**
 * 
 * @description Requests a verification SMS for a caller id
 */
public class SendVerificationSMSRequest extends GetCallerInfoRequest {

    public SendVerificationSMSRequest(String callerId, String validationKey) {
        super(callerId, validationKey, "https://webapi.service.example/api/MobileApp");
    }

    @Override
    public String loadDataFromNetwork() {
        return getEndpoint().sendVerificationSMS(callerId, validationKey);
    }

    @Override
    public String getIdentifier(){
		return null;
	}
}
