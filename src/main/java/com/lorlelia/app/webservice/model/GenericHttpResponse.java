/*
 * Server reply that Gson fills from the keys named in SerializedName: a numeric response_code, a
 * success flag, an error object, a token, a user id and a list of SMSResponse elements. It has two
 * separate success signals. isSuccessResCode looks only at responseCode, and isSuccess only at the
 * success key; neither checks the other.
 */
package com.lorlelia.app.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * @description Represents the data model of responses from the server.
 */
public class GenericHttpResponse {
    /**
     * Gson uses the no-argument constructor when one exists, so a reply without response_code
     * keeps the 200 set there rather than 0.
     */
    @SerializedName("response_code")
    private int responseCode;
    @SerializedName("response_message")
    private String responseMessage;
    @SerializedName("packageTypeID")
    private int packageTypeID;
    @SerializedName("elements")
    private List<SMSResponse> elements;
    /**
     * False when the key is absent, even if responseCode stays at 200.
     */
    @SerializedName("success")
    private boolean isSuccess;
    @SerializedName("error")
    private ErrorResponse error;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * A reply without user_id leaves this at 0.
     */
    @SerializedName("user_id")
    private int userId;

    /**
     * The token returned in the response
     */
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public GenericHttpResponse() {
        responseCode = RESPONSE_CODE_ACTIVE;
    }

    /**
     * Of these codes, only the five checked in isSuccessResCode count as success there.
     */
    public static final int RESPONSE_CODE_ACTIVE = 200;
    public static final int RESPONSE_CODE_NOTACTIVE = 501;
    public static final int RESPONSE_CODE_SUSPENDED = 502;
    public static final int RESPONSE_CODE_PRESUSPENDED = 504;
    public static final int RESPONSE_CODE_SLEEPING = 506;
    public static final int RESPONSE_CODE_LOCKEDOUT = 510;
    public static final int RESPONSE_CODE_USERNOTEXIST = 500;
    public static final int RESPONSE_CODE_WRONGPASSWORD = 517;
    public static final int RESPONSE_CODE_UNKNOWN_ERROR = 999;
    public static final int RESPONSE_CODE_NOTREGISTEREDFORSERVICE = 615;
    public static final int RESPONSE_CODE_MISSINGPARAMETER = 702;
    public static final int RESPONSE_CODE_NOTENOUGHCREDIT = 800;
    public static final int RESPONSE_CODE_TOKENNOTEXIST = 508;
    public static final int RESPONSE_CODE_NOTOKENINHEADER = 509;
    public static final int RESPONSE_CODE_TOKENEXPIRED = 507;


    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public int getPackageTypeID() {
        return packageTypeID;
    }

    public void setPackageTypeID(int packageTypeID) {
        this.packageTypeID = packageTypeID;
    }

    public List<SMSResponse> getElements() {
        return elements;
    }

    public void setElements(List<SMSResponse> elements) {
        this.elements = elements;
    }
    /**
     * True only for 200, 501, 502, 504 and 506. For example, response_code 501 passes, while 510,
     * 517, 999 or any code not in this list fails.
     */
    public boolean isSuccessResCode(){
        return getResponseCode() == RESPONSE_CODE_ACTIVE ||
                getResponseCode() == RESPONSE_CODE_NOTACTIVE ||
                getResponseCode() == RESPONSE_CODE_SLEEPING ||
                getResponseCode() == RESPONSE_CODE_PRESUSPENDED ||
                getResponseCode() == RESPONSE_CODE_SUSPENDED;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public ErrorResponse getError() {
        return error;
    }

    public void setError(ErrorResponse error) {
        this.error = error;
    }
}
