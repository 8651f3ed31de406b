package com.lorvemex.core.utilities;

/** Stand-in for the framework's XMLException: a checked exception. */
public class XMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLException(String message) {
        super(message);
    }

    public XMLException(Throwable cause) {
        super(cause);
    }

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
