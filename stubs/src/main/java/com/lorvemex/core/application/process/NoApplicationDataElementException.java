package com.lorvemex.core.application.process;

/** Stand-in for the framework's NoApplicationDataElementException: a data item that is absent. */
public class NoApplicationDataElementException extends ApplicationProcessException {

    private static final long serialVersionUID = 1L;

    public NoApplicationDataElementException(String message) {
        super(message);
    }
}
