package com.lorvemex.core.entities;

/** Stand-in for the framework's XMLSerializationException: a checked exception. */
public class XMLSerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLSerializationException(String message) {
        super(message);
    }

    public XMLSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
