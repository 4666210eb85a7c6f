/*
 * Validates a user by wrapping the username, password and registration id in a ValidateUserDTO,
 * passing it to the endpoint's validateUser call and returning the parsed GenericHttpResponse.
 * Results are ALWAYS_EXPIRED, so a cached reply is never treated as fresh.
 */
package com.lorlelia.app.webservice.model;

import com.lorlelia.app.webservice.Global012ApiEndpoint;
import com.lorlelia.app.webservice.base.request.BaseRequest;
import com.lorlelia.app.webservice.model.dataobject.ValidateUserDTO;
import com.octo.android.robospice.persistence.DurationInMillis;

/**
 * 
 * @description Request to validate user at the server.
 */
public class ValidateUserRequest extends BaseRequest<Global012ApiEndpoint, GenericHttpResponse>{
	private final String username;
	private final String password;
	private final String regID;

	public ValidateUserRequest(String username, String password, String regID) {
        super(Global012ApiEndpoint.class, GenericHttpResponse.class, "https://webapi.service.example/api/MobileApp");
		this.username = username;
		this.password = password;
		this.regID = regID;
	}

    @Override
    public GenericHttpResponse loadDataFromNetwork() {
		// A new DTO is built on each call from the final fields set once in the constructor, so
		// rerunning the request sends the same values.
		return getEndpoint().validateUser(new ValidateUserDTO(username, password, regID));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCacheDuration() {
        return DurationInMillis.ALWAYS_EXPIRED;
    }
	@Override
	public String getIdentifier() {
		return null;
	}
}
