package com.lorvemex.core.database.list;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.persistence.EntityRows;
import com.lorvemex.core.persistence.MappingManager;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.PropertyMapping;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IListMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The stand-in's list DAO: {@code SELECT <key and data columns> FROM (<list SQL>) L <filters> <order>
 * <page>} on a connection. Data values are read by the mapping's type and converted to the entity
 * class's property type (e.g. a QName).
 */
public class InMemoryPagedListDAO implements IInMemoryPagedListDAO {

    private final IDBConnection connection;
    private IListMetaData listMetaData;
    private String[] dataColumns;
    private IEntityMapping mapping;

    public InMemoryPagedListDAO(IDBConnection connection) {
        this.connection = connection;
    }

    @Override
    public void setListMetaData(IListMetaData listMetaData) {
        this.listMetaData = listMetaData;
    }

    /** The names of the data columns; none set: every mapped property. */
    @Override
    public void setDataColumns(String[] dataColumns) {
        this.dataColumns = dataColumns;
    }

    @Override
    public void setEntityQName(QName entityQName) {
        try {
            this.mapping = MappingManager.getInstance().getMapping(entityQName);
        } catch (DatabaseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void setEntityMapping(IEntityMapping mapping) {
        this.mapping = mapping;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<IKeyedListElement> list(IListCriteria criteria) throws DatabaseException {
        if (listMetaData == null || mapping == null) {
            throw new DatabaseException("ConfigurationError", "The list needs its metadata and entity");
        }
        IQueryTranslator translator = connection.getQueryTranslator();
        ListQuery query = new ListQuery(mapping, criteria, translator);
        Map<String, PropertyMapping> data = new LinkedHashMap<>();
        if (dataColumns == null) {
            for (PropertyMapping property : mapping.getProperties()) {
                data.put(property.getName(), property);
            }
        } else {
            for (String name : dataColumns) {
                data.put(name, query.property(name));
            }
        }
        Set<String> columns = new LinkedHashSet<>();
        if (mapping.getKeyClassName() != null) {
            for (PropertyMapping key : EntityRows.keyProperties(mapping)) {
                columns.add(translator.escapeReservedWords(key.getColumn()));
            }
        }
        for (PropertyMapping property : data.values()) {
            columns.add(translator.escapeReservedWords(property.getColumn()));
        }
        String sql = "SELECT " + String.join(", ", columns) + " FROM (" + listMetaData.getSQL() + ") L"
                + query.where() + query.orderBy() + query.page();
        List<IKeyedListElement> elements = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet rows = null;
        try {
            statement = connection.prepareStatement(sql, true);
            query.bind(statement, 1);
            rows = statement.executeQuery();
            while (rows.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, PropertyMapping> entry : data.entrySet()) {
                    Object value = translator.retrieveVariable(rows, entry.getValue());
                    values.put(entry.getKey(), EntityRows.toPropertyType(value, mapping, entry.getValue().getName()));
                }
                elements.add(new KeyedListElement<>(EntityRows.readKey(rows, mapping, translator), values));
            }
            return elements;
        } catch (SQLException e) {
            throw translator.translateException(e, "Failed to list " + listMetaData.getListName(), sql);
        } finally {
            DatabaseUtils.safeCloseResultSet(rows);
            DatabaseUtils.safeCloseStatement(statement);
        }
    }

    /** The number of rows of the list's SQL that pass the criteria's filters. */
    public int count(IListCriteria criteria) throws DatabaseException {
        IQueryTranslator translator = connection.getQueryTranslator();
        ListQuery query = new ListQuery(mapping, criteria, translator);
        String sql = "SELECT COUNT(*) FROM (" + listMetaData.getSQL() + ") L" + query.where();
        PreparedStatement statement = null;
        ResultSet rows = null;
        try {
            statement = connection.prepareStatement(sql, true);
            query.bind(statement, 1);
            rows = statement.executeQuery();
            rows.next();
            return rows.getInt(1);
        } catch (SQLException e) {
            throw translator.translateException(e, "Failed to count " + listMetaData.getListName(), sql);
        } finally {
            DatabaseUtils.safeCloseResultSet(rows);
            DatabaseUtils.safeCloseStatement(statement);
        }
    }
}
