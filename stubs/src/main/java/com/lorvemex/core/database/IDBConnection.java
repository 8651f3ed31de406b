package com.lorvemex.core.database;

import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.updaters.ITableUpdater;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the framework's database connection: one JDBC connection with its SQL dialect. */
public interface IDBConnection {

    Statement createStatement() throws DatabaseException;

    PreparedStatement prepareStatement(String sql, boolean reuse) throws SQLException, DatabaseException;

    IQueryTranslator getQueryTranslator() throws DatabaseException;

    ITableUpdater getTableUpdater() throws DatabaseException;
}
