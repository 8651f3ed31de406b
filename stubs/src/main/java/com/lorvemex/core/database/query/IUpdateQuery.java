package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;

/** Stand-in for the framework's update query: binds are the SET columns, then the filters. */
public interface IUpdateQuery {

    void setTableName(String tableName);

    void addColumn(String column);

    void addFilterColumn(String column);

    String getSQL() throws DatabaseException;
}
