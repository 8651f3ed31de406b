package com.lorvemex.core.database;

import com.lorvemex.core.database.list.IInMemoryPagedListDAO;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.entities.IEntity;
import com.lorvemex.core.persistence.mapping.IEntityMapping;

/**
 * Stand-in for the framework's data access session: one JDBC connection on a named data source,
 * with nested transactions (see {@link IDataAccessTransaction}). Work done outside any transaction
 * is committed statement by statement.
 */
public interface IDataAccessSession extends AutoCloseable {

    String getDataSourceName();

    IDataAccessTransaction beginTransaction() throws DatabaseException;

    /** Rolls back any transaction left open and closes the connection. */
    @Override
    void close() throws DatabaseException;

    IQueryTranslator getQueryTranslator() throws DatabaseException;

    /** The session's connection, a {@link WrappedDBConnection}. */
    IDBConnection getConnection() throws DatabaseException;

    IInMemoryPagedListDAO createListDAO() throws DatabaseException;

    /** Inserts the entity's row as the mapping lays it out; a duplicate key gives code "AlreadyExists". */
    void insert(IEntity entity, IEntityMapping mapping) throws DatabaseException;
}
