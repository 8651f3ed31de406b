package com.lorvemex.core.factories;

/** Stand-in for the framework's UnknownServerException: a checked exception. */
public class UnknownServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownServerException(String message) {
        super(message);
    }
}
