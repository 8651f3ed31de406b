package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;

/** Stand-in for the framework's truncate query. */
public interface ITruncateQuery {

    void setTableName(String tableName);

    String getSQL() throws DatabaseException;
}
