package com.lorvemex.core.entities;

/**
 * Stand-in for the framework's PropertyValidationException: unchecked, thrown by validating setters
 * (the code only declares and catches it; no stand-in validates).
 */
public class PropertyValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
