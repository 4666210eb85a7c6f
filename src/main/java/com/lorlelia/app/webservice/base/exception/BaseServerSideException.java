/*
 * Server-side error that can carry the retrofit Response it came from; only the two constructors
 * that take a Response store it, and it cannot be changed afterwards.
 */
package com.lorlelia.app.webservice.base.exception;

import retrofit.client.Response;

public class BaseServerSideException extends AbsBaseException {
    /**
     * Stays null when built with the message-only or the message-and-cause constructor.
     */
    private Response mResponse;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    public BaseServerSideException(String detailMessage) {
        super(detailMessage);
    }

    public BaseServerSideException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseServerSideException(String detailMessage, Response response) {
        super(detailMessage);
        this.mResponse = response;
    }

    public BaseServerSideException(String detailMessage, Response response, Throwable throwable) {
        super(detailMessage, throwable);
        this.mResponse = response;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GETTERS
    ///////////////////////////////////////////////////////////////////////////
    public Response getResponse() {
        // May return null; see the field.
        return mResponse;
    }
}
