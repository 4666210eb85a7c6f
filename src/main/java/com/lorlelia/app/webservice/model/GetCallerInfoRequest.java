/*
 * Sends the caller id and validation key to getCallerInfo and returns the String reply; subclasses
 * reuse both fields for other endpoint calls.
 */
package com.lorlelia.app.webservice.model;

/**
 * 
 * @description Info request for a caller id and validation key
 */
public class GetCallerInfoRequest extends GenericHttpRequest {
	protected final String callerId;
	
	public GetCallerInfoRequest(String callerId, String validationKey){
		super(validationKey);
		this.callerId = callerId;
	}
    /**
     * Lets a subclass choose the server URL; the two-argument form uses GenericHttpRequest's
     * default.
     */
    public GetCallerInfoRequest(String callerId, String validationKey, String baseServerUrl){
        super(validationKey, baseServerUrl);
        this.callerId = callerId;
    }
    @Override
	public String loadDataFromNetwork() throws Exception {
		return getEndpoint().getCallerInfo(callerId, validationKey);
	}
    @Override
    public String getIdentifier() {
        return null;
    }
}
