package com.lorlelia.app.webservice.base.exception;

/**
 * Error code and message reported by the server.
 */
public class BaseError {
    private final int errorCode;
    private final String errorMessage;

    public BaseError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
