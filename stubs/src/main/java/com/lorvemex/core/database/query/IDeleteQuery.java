package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;

/** Stand-in for the framework's delete query. */
public interface IDeleteQuery {

    void setTableName(String tableName);

    void addFilterColumn(String column);

    String getSQL() throws DatabaseException;
}
