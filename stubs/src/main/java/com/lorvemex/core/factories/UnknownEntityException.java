package com.lorvemex.core.factories;

/** Stand-in for the framework's UnknownEntityException: a checked exception. */
public class UnknownEntityException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownEntityException(String message) {
        super(message);
    }

    public UnknownEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
