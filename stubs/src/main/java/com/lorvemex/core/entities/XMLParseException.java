package com.lorvemex.core.entities;

/** Stand-in for the framework's XMLParseException: a checked exception. */
public class XMLParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
