package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;

/** Stand-in for the framework's check-table query: a query with a row when the table exists. */
public interface ICheckTableQuery {

    void setTableName(String tableName);

    String getSQL() throws DatabaseException;
}
