/*
 * Callback for a request: onSuccess gets the result, onFailure the error.
 */
package com.lorlelia.app.webservice.base.manager;

public interface IBaseResponseReceivedListener <T> {
    void onSuccess(T result);
    void onFailure(Throwable e);
}
