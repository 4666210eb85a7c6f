/*
 * Adapts a RoboSpice RequestListener to IBaseResponseReceivedListener, passing results straight
 * through and converting failures first.
 */
package com.lorlelia.app.webservice.base.manager;

import com.lorlelia.app.webservice.base.exception.RobospiceExceptionExtractor;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class RobospiceRequestListener<T> implements RequestListener<T> {
    private final IBaseResponseReceivedListener<T> mListener;

    public RobospiceRequestListener(IBaseResponseReceivedListener<T> listener) {
        this.mListener = listener;
    }

    /**
     * Unchecked cast to whatever subtype the caller expects; a wrong type fails with a
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public <L extends IBaseResponseReceivedListener<T>> L getListener() {
        return (L) this.mListener;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // Failures reach onFailure as an AbsBaseException from RobospiceExceptionExtractor, not as
        // the raw SpiceException.
        mListener.onFailure(RobospiceExceptionExtractor.wrapException(spiceException));
    }

    @Override
    public void onRequestSuccess(T t) {
        mListener.onSuccess(t);
    }


}
