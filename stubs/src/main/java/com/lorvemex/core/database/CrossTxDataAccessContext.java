package com.lorvemex.core.database;

/** Stand-in for the framework's CrossTxDataAccessContext: binds a given session to the current thread. */
public class CrossTxDataAccessContext {

    private CrossTxDataAccessContext() {
    }

    /** Makes {@code session} (null for none) the thread's current session and returns the previous one. */
    public static IDataAccessSession setCurrentSession(IDataAccessSession session) throws DatabaseException {
        return DataAccessContext.bind(session);
    }
}
