package com.lorvemex.core.database.updaters;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.query.CreateTableQuery;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/** The stand-in's table updater (an existing index gives "ObjectAlreadyExists"). */
public class TableUpdater implements ITableUpdater {

    @Override
    public void createIndex(IDBConnection connection, String table, String indexName, String[] columns, boolean unique)
            throws DatabaseException {
        String sql = CreateTableQuery.indexSQL(connection.getQueryTranslator(), table, indexName, Arrays.asList(columns), unique, false);
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        } catch (SQLException e) {
            throw connection.getQueryTranslator().translateException(e, "Failed to create index " + indexName, sql);
        } finally {
            DatabaseUtils.safeCloseStatement(statement);
        }
    }
}
