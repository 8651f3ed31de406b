package com.lorvemex.core.database;

import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.updaters.ITableUpdater;
import com.lorvemex.core.database.updaters.TableUpdater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the framework's WrappedDBConnection: a JDBC connection with its query translator. */
public class WrappedDBConnection implements IDBConnection {

    private final Connection connection;
    private final IQueryTranslator translator;

    public WrappedDBConnection(Connection connection, IQueryTranslator translator) {
        this.connection = connection;
        this.translator = translator;
    }

    @Override
    public Statement createStatement() throws DatabaseException {
        try {
            return connection.createStatement();
        } catch (SQLException e) {
            throw translator.translateException(e, "Failed to create a statement");
        }
    }

    /** Prepares the statement; {@code reuse} is a hint the stand-in does not need (callers close their statements). */
    @Override
    public PreparedStatement prepareStatement(String sql, boolean reuse) throws SQLException, DatabaseException {
        return connection.prepareStatement(sql);
    }

    @Override
    public IQueryTranslator getQueryTranslator() {
        return translator;
    }

    @Override
    public ITableUpdater getTableUpdater() {
        return new TableUpdater();
    }
}
