package com.lorvemex.core.cryptography;

/** Stand-in for the framework's CryptographyException: a checked exception. */
public class CryptographyException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptographyException(String message) {
        super(message);
    }

    public CryptographyException(String message, Throwable cause) {
        super(message, cause);
    }
}
