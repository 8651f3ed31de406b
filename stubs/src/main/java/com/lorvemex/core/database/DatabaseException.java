package com.lorvemex.core.database;

/** Stand-in for the framework's DatabaseException: a data access error with a code (never null). */
public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String GENERAL_ERROR = "DatabaseError";

    private final String errorCode;

    public DatabaseException(String message) {
        this(GENERAL_ERROR, message);
    }

    public DatabaseException(Exception cause) {
        super(cause);
        this.errorCode = GENERAL_ERROR;
    }

    public DatabaseException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode == null ? GENERAL_ERROR : errorCode;
    }

    public DatabaseException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode == null ? GENERAL_ERROR : errorCode;
    }

    public DatabaseException(String errorCode, String message, String detail) {
        this(errorCode, detail == null ? message : message + " (" + detail + ")");
    }

    public String getErrorCode() {
        return errorCode;
    }
}
