/*
 * Sends the caller id, an old and a new access number, and the validation key to the endpoint's
 * changeAccessNumber call, and returns its String reply.
 */
package com.lorlelia.app.webservice.model;

public class ChangeAccessNumberRequest extends GetCallerInfoRequest {
	private String oldAccessNumber, newAccessNumber;
	public ChangeAccessNumberRequest(String callerId, String oldAccessNumber, String newAccessNumber, String validationKey) {
		super(callerId, validationKey);
		this.oldAccessNumber = oldAccessNumber;
		this.newAccessNumber = newAccessNumber;
	}

	@Override
	public String loadDataFromNetwork() {
		return getEndpoint().changeAccessNumber(callerId, oldAccessNumber, newAccessNumber, validationKey);
	}

    @Override
    public String getIdentifier() {
        return null;
    }
}
