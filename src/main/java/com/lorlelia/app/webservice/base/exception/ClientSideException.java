/*
 * Client-side error that can also hold a server Response, which, unlike in
 * BaseServerSideException, can be set after construction. RobospiceExceptionExtractor builds one
 * when no AbsBaseException lies in a failure's cause chain.
 */
package com.lorlelia.app.webservice.base.exception;

import retrofit.client.Response;

public class ClientSideException extends AbsBaseException {
    /**
     * Null unless the three-argument constructor or setServerResponse supplies it.
     */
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
        setServerResponse(serverResponse);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GETTERS / SETTERS
    ///////////////////////////////////////////////////////////////////////////
    public Response getServerResponse() {
        return mServerResponse;
    }

    /**
     * Replaces any response given at construction; passing null clears it.
     */
    public void setServerResponse(Response mServerResponse) {
        this.mServerResponse = mServerResponse;
    }
}
