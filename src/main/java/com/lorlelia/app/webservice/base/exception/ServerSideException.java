/*
 * Server error that also keeps the parsed BaseError it was built from.
 */
package com.lorlelia.app.webservice.base.exception;

import retrofit.client.Response;

public class ServerSideException extends BaseServerSideException {
    private BaseError serverError;
///////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
///////////////////////////////////////////////////////////////////////////
    public ServerSideException(String detailMessage, BaseError serverError,  Response response) {
        // serverError must not be null here, since its code and message are read to build the
        // text.
        super(detailMessage + ": " + serverError.getErrorCode() + " - " + serverError.getErrorMessage(), response);
        this.serverError = serverError;
    }

    /**
     * Keeps the message as given, leaves the Response null and accepts a null serverError.
     */
    public ServerSideException(String detailMessage, BaseError serverError) {
        super(detailMessage);
        this.serverError = serverError;
    }



}
