package com.lorlelia.app.webservice.base.exception;

import retrofit.client.Response;

/**
 * Failure raised on the client side; the server response is optional and may be null.
 */
public class ClientSideException extends AbsBaseException {
    private Response mServerResponse;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    public ClientSideException(String detailMessage) {
        super(detailMessage);
    }

    public ClientSideException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ClientSideException(String detailMessage, Throwable throwable, Response serverResponse) {
        super(detailMessage, throwable);
        setmServerResponse(serverResponse);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GETTERS / SETTERS
    ///////////////////////////////////////////////////////////////////////////
    public Response getmServerResponse() {
        return mServerResponse;
    }

    public void setmServerResponse(Response mServerResponse) {
        this.mServerResponse = mServerResponse;
    }
}
