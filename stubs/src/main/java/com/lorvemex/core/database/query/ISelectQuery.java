package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.ConfiguredFilterClause;

/** Stand-in for the framework's select query; columns are taken verbatim ("Count(*) as Count"). */
public interface ISelectQuery {

    void setTableName(String tableName);

    void addColumn(String column);

    void addFilter(ConfiguredFilterClause filter);

    void addFilterColumn(String column);

    void setGroupByClause(String groupBy);

    String getSQL() throws DatabaseException;
}
