package com.lorlelia.app.webservice.model;

/**
 * Sends callerId, the old and new access numbers, and the validation key to changeAccessNumber.
 */
public class ChangeAccessNumberRequest extends GetCallerInfoRequest {
	private String oldAccessNumber, newAsscessNumber;
	public ChangeAccessNumberRequest(String callerId, String oldAccessNumber, String newAsscessNumber, String validationKey) {
		super(callerId, validationKey);
		this.oldAccessNumber = oldAccessNumber;
		this.newAsscessNumber = newAsscessNumber;
	}

	@Override
	public String loadDataFromNetwork() {
		return getEndpoint().changeAccessNumber(callerId, oldAccessNumber, newAsscessNumber, validationKey);
	}

    @Override
    public String getIdentifier() {
        // A null identifier, together with the inherited cache duration of -1, keeps this request
        // from being looked up in the cache.
        return null;
    }
}
