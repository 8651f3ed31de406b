package com.lorvemex.core.database.queryTranslators;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IColumn;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.persistence.mapping.PropertyMapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the framework's query translator: the SQL dialect of a database – binding and reading
 * values by {@link DataType}, error translation, quoting, limits and DDL fragments.
 */
public interface IQueryTranslator {

    /** Binds a value: null, a Number or numeric text for INTEGER/LONG, a Date for DATE, byte[] for BLOB. */
    void bindVariable(PreparedStatement statement, int index, Object value, DataType dataType)
            throws SQLException, DatabaseException;

    /** Reads the mapping's column as its type: Integer, Long, String, java.util.Date, byte[], or null. */
    Object retrieveVariable(ResultSet resultSet, PropertyMapping mapping) throws SQLException, DatabaseException;

    Object retrieveVariable(ResultSet resultSet, DataType dataType, String column) throws SQLException, DatabaseException;

    /**
     * The exception for a SQL error: code "AlreadyExists" for a duplicate key, "ObjectAlreadyExists"
     * for an existing table, index or column, a DatabaseLockException ("LOCKED") for a lock timeout
     * or deadlock.
     */
    DatabaseException translateException(SQLException e);

    DatabaseException translateException(SQLException e, String message);

    DatabaseException translateException(SQLException e, String message, String sql);

    /** The text as a SQL string literal. */
    String quoteText(String text);

    /** The select limited to {@code count} rows from {@code offset}, ordered by {@code orderBy} when given. */
    String getLimitSQL(String sql, int offset, int count, String orderBy);

    /** True when the limit SQL takes the limit as parameter 2 (value {@link #getLimitValue}). */
    boolean isLimitBound();

    int getLimitValue(int offset, int count);

    String getTypeString(DataType dataType) throws UnsupportedTypeException;

    /** {@code ALTER TABLE t ADD ...} for the columns. */
    String getAddColumnQuery(String table, List<IColumn> columns) throws UnsupportedTypeException;

    /** A query with a row when the table exists (name in any case). */
    String getCheckTableQuery(String table);

    String escapeReservedWords(String word);

    /** Escapes the LIKE wildcards of the text (the escape character is the database default). */
    String escapeLikeCharacters(String text);

    /** The INCLUDE clause of an index for the columns; empty when the database has none. */
    String getIndexIncludeColumnSQL(List<String> columns);
}
