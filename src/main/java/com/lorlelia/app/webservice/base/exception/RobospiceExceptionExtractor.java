/*
 * Turns a RoboSpice failure into an AbsBaseException for listeners.
 */
package com.lorlelia.app.webservice.base.exception;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class RobospiceExceptionExtractor {

    public static AbsBaseException wrapException(SpiceException e) {
        Throwable cause = e;

        // A null argument yields a generic client error instead of a NullPointerException.
        if (cause == null) {
            return new ClientSideException("Unknown cause");
        }

        // Walks the causes below the top exception and stops on a self-referencing one; for A→B→C
        // with B an AbsBaseException, B is returned. Otherwise the deepest cause is wrapped.
        while (cause.getCause() != null && cause != cause.getCause()) {
            cause = cause.getCause();
            if (cause instanceof AbsBaseException) {
                return (AbsBaseException) cause;
            }
        }

        return new ClientSideException(cause.getMessage(), cause);
    }
}
