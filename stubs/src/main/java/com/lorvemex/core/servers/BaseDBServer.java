package com.lorvemex.core.servers;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.NoSuchRecordException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.database.list.InMemoryPagedListDAO;
import com.lorvemex.core.database.list.ListQuery;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.entities.IKeyedEntity;
import com.lorvemex.core.persistence.EntityRows;
import com.lorvemex.core.persistence.MappingManager;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.PropertyMapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's BaseDBServer: an entity server whose load, save, delete and lists work
 * on the table of the entity's mapping ({@link MappingManager}) through the thread's current data
 * access session, each in a (nested) transaction. Lists are the server's list metadata
 * ({@link ServerDefinitionRegister}); filter and order names map to columns ignoring case and
 * underscores.
 */
public abstract class BaseDBServer<K extends IEntityKey, E extends IKeyedEntity<K>> implements IServer<K, E> {

    public static final String LIST_ALL = "listAll";

    private QName serverQName;

    public BaseDBServer() {
    }

    /** The QName set, else the one the server class is registered under in the settings. */
    @Override
    public QName getServerQName() throws DatabaseException {
        if (serverQName == null) {
            serverQName = EntityServerProxy.getRegisteredName(getClass());
            if (serverQName == null) {
                throw new DatabaseException("ConfigurationError", "No entity server registration names " + getClass().getName());
            }
        }
        return serverQName;
    }

    public void setServerQName(QName serverQName) {
        this.serverQName = serverQName;
    }

    /** The mapping of the server's QName. */
    public IEntityMapping getEntityMapping() throws DatabaseException {
        return MappingManager.getInstance().getMapping(getServerQName());
    }

    /** The list of the name; a DatabaseException "UnknownListMethod" when the server has none. */
    public IListMetaData getListMetaData(String listName) throws DatabaseException {
        IListMetaData listMetaData = ServerDefinitionRegister.getInstance().getListMetaData(getServerQName(), listName);
        if (listMetaData == null) {
            throw new DatabaseException("UnknownListMethod", "The specified list method is unknown.", listName);
        }
        return listMetaData;
    }

    /** The "listAll" list with every mapped property as data. */
    @Override
    @SuppressWarnings("rawtypes")
    public List<IKeyedListElement> listAll(IListCriteria criteria) throws DatabaseException {
        return list(LIST_ALL, criteria, null);
    }

    /** The named list with the data columns given (mapped property names; null: all). */
    @SuppressWarnings("rawtypes")
    protected List<IKeyedListElement> list(String listMethod, IListCriteria criteria, List<String> dataColumns)
            throws DatabaseException {
        IListMetaData listMetaData = getListMetaData(listMethod);
        IEntityMapping mapping = getEntityMapping();
        return inTransaction("Failed to list " + listMethod, connection -> {
            InMemoryPagedListDAO dao = new InMemoryPagedListDAO(connection);
            dao.setListMetaData(listMetaData);
            dao.setEntityMapping(mapping);
            dao.setDataColumns(dataColumns == null ? null : dataColumns.toArray(new String[0]));
            return dao.list(criteria);
        });
    }

    @Override
    public int countAll(String listName, IListCriteria criteria) throws DatabaseException {
        IListMetaData listMetaData = getListMetaData(listName);
        IEntityMapping mapping = getEntityMapping();
        return inTransaction("Failed to count " + listName, connection -> {
            InMemoryPagedListDAO dao = new InMemoryPagedListDAO(connection);
            dao.setListMetaData(listMetaData);
            dao.setEntityMapping(mapping);
            return dao.count(criteria);
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public E load(K key, LockType lockType) throws DatabaseException {
        IEntityMapping mapping = getEntityMapping();
        return inTransaction("Failed to load " + mapping.getTableName(), connection -> {
            IQueryTranslator translator = connection.getQueryTranslator();
            String sql = "SELECT * FROM " + mapping.getTableName()
                    + EntityRows.keyWhere(translator, EntityRows.keyProperties(mapping))
                    + (lockType != null && lockType.locksRows() ? " FOR UPDATE" : "");
            PreparedStatement statement = connection.prepareStatement(sql, true);
            ResultSet rows = null;
            try {
                bindKey(statement, mapping, key, translator);
                rows = statement.executeQuery();
                if (!rows.next()) {
                    throw new NoSuchRecordException("No " + mapping.getTableName() + " row for " + describe(key));
                }
                E entity = (E) EntityRows.readEntity(rows, mapping, translator);
                entity.setKeyProperties(key);
                return entity;
            } finally {
                DatabaseUtils.safeCloseResultSet(rows);
                DatabaseUtils.safeCloseStatement(statement);
            }
        });
    }

    /** Updates the entity's row, or inserts it when there is none. */
    @Override
    public void save(E entity) throws DatabaseException {
        IEntityMapping mapping = getEntityMapping();
        inTransaction("Failed to save " + mapping.getTableName(), connection -> {
            if (!exists(connection, mapping, entity.getKey()) || EntityRows.update(connection, entity, mapping) == 0) {
                EntityRows.insert(connection, entity, mapping);
            }
            return null;
        });
    }

    @Override
    public void delete(K key) throws DatabaseException {
        IEntityMapping mapping = getEntityMapping();
        inTransaction("Failed to delete from " + mapping.getTableName(), connection -> {
            IQueryTranslator translator = connection.getQueryTranslator();
            PreparedStatement statement = connection.prepareStatement("DELETE FROM " + mapping.getTableName()
                    + EntityRows.keyWhere(translator, EntityRows.keyProperties(mapping)), true);
            try {
                bindKey(statement, mapping, key, translator);
                return statement.executeUpdate();
            } finally {
                DatabaseUtils.safeCloseStatement(statement);
            }
        });
    }

    /**
     * Deletes the rows of the entity's table that pass the criteria (filters, then order and page
     * choose the rows); returns the number deleted. {@code inTransaction} is kept for the framework's
     * signature: the delete always runs in a (nested) transaction of the current session.
     */
    public int delete(IListCriteria criteria, boolean inTransaction) throws DatabaseException {
        IEntityMapping mapping = getEntityMapping();
        return inTransaction("Failed to delete from " + mapping.getTableName(), connection -> {
            IQueryTranslator translator = connection.getQueryTranslator();
            List<String> keys = new ArrayList<>();
            for (PropertyMapping key : EntityRows.keyProperties(mapping)) {
                keys.add(translator.escapeReservedWords(key.getColumn()));
            }
            String keyList = keys.size() == 1 ? keys.get(0) : "(" + String.join(", ", keys) + ")";
            ListQuery query = new ListQuery(mapping, criteria, translator);
            String sql = "DELETE FROM " + mapping.getTableName() + " WHERE " + keyList + " IN (SELECT "
                    + String.join(", ", keys) + " FROM " + mapping.getTableName() + query.where() + query.orderBy()
                    + query.page() + ")";
            PreparedStatement statement = connection.prepareStatement(sql, true);
            try {
                query.bind(statement, 1);
                return statement.executeUpdate();
            } finally {
                DatabaseUtils.safeCloseStatement(statement);
            }
        });
    }

    @Override
    public boolean checkExists(K key) throws DatabaseException {
        IEntityMapping mapping = getEntityMapping();
        return inTransaction("Failed to check " + mapping.getTableName(), connection -> exists(connection, mapping, key));
    }

    /** Checks the stored version against {@link #getMinimumSupportedVersion()}; the stand-in keeps no versions, so nothing to check. */
    protected void validateVersion() throws DatabaseException {
    }

    /** The oldest schema version the server works with; none by default. */
    protected IVersion getMinimumSupportedVersion() {
        return null;
    }

    private boolean exists(IDBConnection connection, IEntityMapping mapping, K key) throws SQLException, DatabaseException {
        IQueryTranslator translator = connection.getQueryTranslator();
        PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM " + mapping.getTableName()
                + EntityRows.keyWhere(translator, EntityRows.keyProperties(mapping)), true);
        ResultSet rows = null;
        try {
            bindKey(statement, mapping, key, translator);
            rows = statement.executeQuery();
            return rows.next();
        } finally {
            DatabaseUtils.safeCloseResultSet(rows);
            DatabaseUtils.safeCloseStatement(statement);
        }
    }

    private static void bindKey(PreparedStatement statement, IEntityMapping mapping, IEntityKey key, IQueryTranslator translator)
            throws SQLException, DatabaseException {
        List<Object> values = EntityRows.keyValues(mapping, key);
        List<PropertyMapping> keys = EntityRows.keyProperties(mapping);
        for (int i = 0; i < values.size(); i++) {
            translator.bindVariable(statement, i + 1, values.get(i), keys.get(i).getDataType());
        }
    }

    private static String describe(IEntityKey key) {
        StringBuilder text = new StringBuilder();
        for (String[] component : key.getComponents()) {
            text.append(text.length() == 0 ? "" : ", ").append(component[0]).append('=').append(component[1]);
        }
        return text.toString();
    }

    /** Work on a connection. */
    private interface Work<T> {
        T run(IDBConnection connection) throws SQLException, DatabaseException;
    }

    /** Runs the work in a transaction of the current session: committed when it returns, rolled back when it throws. */
    private static <T> T inTransaction(String failure, Work<T> work) throws DatabaseException {
        IDataAccessSession session = DataAccessContext.getCurrentSession();
        IDataAccessTransaction transaction = session.beginTransaction();
        boolean success = false;
        try {
            T result = work.run(session.getConnection());
            success = true;
            return result;
        } catch (SQLException e) {
            throw session.getQueryTranslator().translateException(e, failure);
        } finally {
            if (success) {
                transaction.commit();
            } else {
                transaction.rollback();
            }
        }
    }
}
