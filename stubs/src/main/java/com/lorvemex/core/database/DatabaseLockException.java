package com.lorvemex.core.database;

/** Stand-in for the framework's DatabaseLockException: a lock timeout or deadlock, code "LOCKED". */
public class DatabaseLockException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public static final String LOCKED = "LOCKED";

    public DatabaseLockException(String message, Throwable cause) {
        super(LOCKED, message, cause);
    }
}
