package com.lorvemex.core.database.queryTranslators;

/** Stand-in for the framework's UnsupportedTypeException: a checked exception. */
public class UnsupportedTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedTypeException(String message) {
        super(message);
    }
}
