package com.lorvemex.core.entities;

/** Stand-in for the framework's PropertyValidationException: unchecked, thrown by validating setters. */
public class PropertyValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PropertyValidationException(String message) {
        super(message);
    }
}
