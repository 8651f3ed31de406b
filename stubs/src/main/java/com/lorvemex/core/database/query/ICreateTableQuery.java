package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.dataTypes.DataType;

import java.util.List;

/** Stand-in for the framework's create-table query: the statements creating a table (length 0 = none) and its indexes. */
public interface ICreateTableQuery {

    void setTableName(String tableName);

    void addKeyColumn(String column, DataType dataType, int length, boolean nullable);

    void addColumn(String column, DataType dataType, int length, boolean nullable);

    List<String> getSQL() throws DatabaseException;
}
