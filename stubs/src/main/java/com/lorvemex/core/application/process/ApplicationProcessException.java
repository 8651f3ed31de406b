package com.lorvemex.core.application.process;

import com.lorvemex.core.utilities.XMLException;

/** Stand-in for the framework's ApplicationProcessException: an error while running a process. */
public class ApplicationProcessException extends XMLException {

    private static final long serialVersionUID = 1L;

    public ApplicationProcessException(String message) {
        super(message);
    }

    public ApplicationProcessException(Throwable cause) {
        super(cause);
    }

    public ApplicationProcessException(Throwable cause, String message) {
        super(message, cause);
    }
}
