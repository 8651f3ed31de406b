package com.lorvemex.core.services;

/** Stand-in for the framework's ServiceException: a checked exception. */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
