package com.lorlelia.app.webservice.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "error" part of a server response: a code and its text in each language.
 */
public class ErrorResponse {
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_message")
    private ErrorMessage errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
