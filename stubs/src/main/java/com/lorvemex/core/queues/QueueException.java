package com.lorvemex.core.queues;

/** Stand-in for the framework's QueueException: a queue error with a code and description. */
public class QueueException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public QueueException() {
        this.errorCode = null;
    }

    public QueueException(Exception cause) {
        super(cause);
        this.errorCode = null;
    }

    public QueueException(String errorCode, String description) {
        super(errorCode + ": " + description);
        this.errorCode = errorCode;
    }

    public QueueException(Exception cause, String errorCode, String description) {
        super(errorCode + ": " + description, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
