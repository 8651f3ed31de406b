package com.lorvemex.core.database;

import com.lorvemex.core.database.list.IInMemoryPagedListDAO;
import com.lorvemex.core.database.list.InMemoryPagedListDAO;
import com.lorvemex.core.database.queryTranslators.H2QueryTranslator;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.schema.SchemaManager;
import com.lorvemex.core.entities.IEntity;
import com.lorvemex.core.persistence.EntityRows;
import com.lorvemex.core.persistence.mapping.IEntityMapping;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.sql.DataSource;

/**
 * The stand-in's data access session: one JDBC connection taken from a data source. The first
 * session on a data source creates the tables of the shipped entity mappings that are missing.
 */
final class DataAccessSession implements IDataAccessSession {

    private static final Set<DataSource> PREPARED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<DataSource, Boolean>()));

    private final String dataSourceName;
    private final Connection connection;
    private final IQueryTranslator translator = H2QueryTranslator.getInstance();
    private final WrappedDBConnection dbConnection;
    /** The thread's session before this one, when {@link DataAccessContext#openSession()} made this current. */
    IDataAccessSession previous;
    boolean bound;
    private int depth;
    private volatile boolean closed;

    DataAccessSession(String dataSourceName, DataSource dataSource) throws DatabaseException {
        if (dataSource == null) {
            throw new DatabaseException("ConfigurationError", "No data source named " + dataSourceName);
        }
        this.dataSourceName = dataSourceName;
        try {
            this.connection = dataSource.getConnection();
        } catch (SQLException e) {
            throw translator.translateException(e, "Failed to connect to data source " + dataSourceName);
        }
        this.dbConnection = new WrappedDBConnection(connection, translator);
        synchronized (PREPARED) {
            if (!PREPARED.contains(dataSource)) {
                try {
                    new SchemaManager().createMissingTables(dbConnection);
                } catch (DatabaseException e) {
                    closeQuietly();
                    throw e;
                }
                PREPARED.add(dataSource);
            }
        }
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public String getDataSourceName() {
        return dataSourceName;
    }

    @Override
    public synchronized IDataAccessTransaction beginTransaction() throws DatabaseException {
        checkOpen();
        try {
            Savepoint savepoint = null;
            if (depth == 0) {
                connection.setAutoCommit(false);
            } else {
                savepoint = connection.setSavepoint();
            }
            depth++;
            return new Transaction(savepoint);
        } catch (SQLException e) {
            throw translator.translateException(e, "Failed to begin a transaction");
        }
    }

    @Override
    public void close() throws DatabaseException {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (depth > 0) {
                    depth = 0;
                    connection.rollback();
                }
                connection.close();
            } catch (SQLException e) {
                throw translator.translateException(e, "Failed to close the session");
            } finally {
                if (bound) {
                    DataAccessContext.closed(this);
                }
            }
        }
    }

    private void closeQuietly() {
        try {
            connection.close();
        } catch (SQLException e) {
            // already failing
        }
    }

    @Override
    public IQueryTranslator getQueryTranslator() {
        return translator;
    }

    @Override
    public IDBConnection getConnection() throws DatabaseException {
        checkOpen();
        return dbConnection;
    }

    @Override
    public IInMemoryPagedListDAO createListDAO() throws DatabaseException {
        checkOpen();
        return new InMemoryPagedListDAO(dbConnection);
    }

    @Override
    public void insert(IEntity entity, IEntityMapping mapping) throws DatabaseException {
        checkOpen();
        EntityRows.insert(dbConnection, entity, mapping);
    }

    private void checkOpen() throws DatabaseException {
        if (closed) {
            throw new DatabaseException("SessionClosed", "The data access session on " + dataSourceName + " is closed");
        }
    }

    /** A transaction handle: the outermost one ends the JDBC transaction, nested ones use a savepoint. */
    private final class Transaction implements IDataAccessTransaction {

        private final Savepoint savepoint;
        private boolean ended;

        Transaction(Savepoint savepoint) {
            this.savepoint = savepoint;
        }

        @Override
        public void commit() throws DatabaseException {
            end(true);
        }

        @Override
        public void rollback() throws DatabaseException {
            end(false);
        }

        private void end(boolean commit) throws DatabaseException {
            synchronized (DataAccessSession.this) {
                if (ended || closed || depth == 0) {
                    ended = true;
                    return;
                }
                ended = true;
                depth--;
                try {
                    if (depth == 0) {
                        if (commit) {
                            connection.commit();
                        } else {
                            connection.rollback();
                        }
                        connection.setAutoCommit(true);
                    } else if (!commit && savepoint != null) {
                        connection.rollback(savepoint);
                    }
                } catch (SQLException e) {
                    throw translator.translateException(e, commit ? "Failed to commit" : "Failed to roll back");
                }
            }
        }
    }
}
