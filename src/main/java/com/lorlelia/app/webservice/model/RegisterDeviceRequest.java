/*
 * Registers a device by sending the caller id, the registration id, a pid and a version string to
 * registerDevice, and returns the String reply.
 */
package com.lorlelia.app.webservice.model;

/**
 * 
 * @description Request for device registration identifier
 */
public class RegisterDeviceRequest extends GenericHttpRequest {
    protected final String callerId;
    private final String regID;
	private final int pid;
	private final String version;

	public RegisterDeviceRequest(String callerId, String regID, String validationKey, String version) {
		super(validationKey);
        this.callerId = callerId;
        this.regID = regID;
		// The constructor takes no pid argument, so pid is 1 for every instance.
		pid = 1;
		this.version = version;
	}

	@Override
	public String loadDataFromNetwork() {
		return getEndpoint().registerDevice(callerId, regID, pid, version);
	}

    @Override
    public String getIdentifier() {
        return null;
    }
}
