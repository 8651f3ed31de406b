package com.lorvemex.core.managers;

/** Stand-in for the framework's ManagerException: a checked exception. */
public class ManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManagerException(String message) {
        super(message);
    }
}
