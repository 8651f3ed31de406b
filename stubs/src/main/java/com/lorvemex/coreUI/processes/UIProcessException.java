package com.lorvemex.coreUI.processes;

import com.lorvemex.core.application.process.ApplicationProcessException;

/** Stand-in for the framework's UIProcessException: a process action's error, with a code. */
public class UIProcessException extends ApplicationProcessException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public UIProcessException() {
        this(null, "GeneralError", "General error");
    }

    public UIProcessException(String errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public UIProcessException(Throwable cause) {
        this(cause, "GeneralError", String.valueOf(cause));
    }

    public UIProcessException(Throwable cause, String errorCode, String message) {
        super(cause, errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
