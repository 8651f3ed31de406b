package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;

/** Stand-in for the framework's drop-table query. */
public interface IDropTableQuery {

    void setTableName(String tableName);

    String getSQL() throws DatabaseException;
}
