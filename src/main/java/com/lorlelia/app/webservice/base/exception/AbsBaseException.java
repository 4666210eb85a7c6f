/*
 * Unchecked base type for the web-service layer's errors, so callers need not declare it;
 * RobospiceExceptionExtractor hands back any instance it finds in a failure's cause chain as is.
 */
package com.lorlelia.app.webservice.base.exception;

public class AbsBaseException  extends RuntimeException {
    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////
    public AbsBaseException() {
        super();
    }

    public AbsBaseException(String detailMessage) {
        super(detailMessage);
    }

    public AbsBaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AbsBaseException(Throwable throwable) {
        super(throwable);
    }

}
