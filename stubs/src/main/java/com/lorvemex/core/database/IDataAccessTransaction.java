package com.lorvemex.core.database;

/**
 * Stand-in for the framework's transaction handle. Transactions nest on a session: only the end of
 * the outermost one commits or rolls back the connection; a nested rollback undoes the work done
 * since that handle began.
 */
public interface IDataAccessTransaction {

    void commit() throws DatabaseException;

    void rollback() throws DatabaseException;
}
