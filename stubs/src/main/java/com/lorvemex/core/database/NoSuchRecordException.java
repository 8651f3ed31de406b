package com.lorvemex.core.database;

/** Stand-in for the framework's NoSuchRecordException: a load of a key that is not stored. */
public class NoSuchRecordException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public static final String NO_SUCH_RECORD = "NoSuchRecord";

    public NoSuchRecordException(String message) {
        super(NO_SUCH_RECORD, message);
    }
}
