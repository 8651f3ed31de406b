package com.lorvemex.core.database.updaters;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDBConnection;

/** Stand-in for the framework's table updater: schema changes on a connection. */
public interface ITableUpdater {

    void createIndex(IDBConnection connection, String table, String indexName, String[] columns, boolean unique)
            throws DatabaseException;
}
