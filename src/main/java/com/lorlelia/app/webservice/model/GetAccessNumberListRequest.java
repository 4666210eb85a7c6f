/*
 * Sends the caller id and validation key to the endpoint's getAccessNumberList call and returns
 * the String reply.
 */
package com.lorlelia.app.webservice.model;

public class GetAccessNumberListRequest extends GetCallerInfoRequest {
	public GetAccessNumberListRequest(String callerId, String validationKey) {
		super(callerId, validationKey);
	}

	@Override
	public String loadDataFromNetwork() {
		return getEndpoint().getAccessNumberList(callerId, validationKey);
	}

    @Override
    public String getIdentifier() {
        return null;
    }
}
