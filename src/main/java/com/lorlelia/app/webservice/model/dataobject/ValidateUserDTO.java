package com.lorlelia.app.webservice.model.dataobject;

/**
 * Body of the ValidateUser request; Gson names the JSON fields after these fields.
 */
public class ValidateUserDTO {
    private final String username;
    private final String password;
    private final String regID;

    public ValidateUserDTO(String username, String password, String regID) {
        this.username = username;
        this.password = password;
        this.regID = regID;
    }
}
