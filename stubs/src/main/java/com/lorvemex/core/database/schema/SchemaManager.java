package com.lorvemex.core.database.schema;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.query.CheckTableQuery;
import com.lorvemex.core.database.query.CreateTableQuery;
import com.lorvemex.core.persistence.MappingManager;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.IIndex;
import com.lorvemex.core.persistence.mapping.PropertyMapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/** Stand-in for the framework's SchemaManager: tables and indexes of entity mappings. */
public class SchemaManager {

    /** Drops the index if it exists. */
    public void dropIndex(IDBConnection connection, IEntityMapping mapping, IIndex index) throws DatabaseException {
        execute(connection, "DROP INDEX IF EXISTS " + index.getIndexName());
    }

    /** Drops the index if it exists and creates it on the mapping's table. */
    public void recreateIndex(IDBConnection connection, IEntityMapping mapping, IIndex index) throws DatabaseException {
        dropIndex(connection, mapping, index);
        execute(connection, CreateTableQuery.indexSQL(connection.getQueryTranslator(), mapping.getTableName(),
                index.getIndexName(), index.getColumns(), index.isUnique(), false));
    }

    /** Creates the tables (with their indexes) of the shipped mappings that do not exist. */
    public void createMissingTables(IDBConnection connection) throws DatabaseException {
        for (IEntityMapping mapping : MappingManager.getInstance().getMappings()) {
            if (!tableExists(connection, mapping.getTableName())) {
                createTable(connection, mapping);
            }
        }
    }

    public boolean tableExists(IDBConnection connection, String table) throws DatabaseException {
        CheckTableQuery check = new CheckTableQuery(connection.getQueryTranslator());
        check.setTableName(table);
        Statement statement = connection.createStatement();
        ResultSet rows = null;
        try {
            rows = statement.executeQuery(check.getSQL());
            return rows.next();
        } catch (SQLException e) {
            throw connection.getQueryTranslator().translateException(e, "Failed to check table " + table);
        } finally {
            DatabaseUtils.safeCloseResultSet(rows);
            DatabaseUtils.safeCloseStatement(statement);
        }
    }

    /** Creates the mapping's table and indexes. */
    public void createTable(IDBConnection connection, IEntityMapping mapping) throws DatabaseException {
        CreateTableQuery create = new CreateTableQuery(connection.getQueryTranslator());
        create.setTableName(mapping.getTableName());
        for (PropertyMapping property : mapping.getProperties()) {
            if (property.isIdentity()) {
                create.addIdentityColumn(property.getColumn(), property.getDataType(), property.isKey());
            } else if (property.isKey()) {
                create.addKeyColumn(property.getColumn(), property.getDataType(), property.getLength(), false);
            } else {
                create.addColumn(property.getColumn(), property.getDataType(), property.getLength(), property.isNullable());
            }
        }
        for (IIndex index : mapping.getIndexes()) {
            create.addIndex(index);
        }
        List<String> sqls = create.getSQL();
        for (String sql : sqls) {
            execute(connection, sql);
        }
    }

    private static void execute(IDBConnection connection, String sql) throws DatabaseException {
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        } catch (SQLException e) {
            throw connection.getQueryTranslator().translateException(e, "Schema change failed", sql);
        } finally {
            DatabaseUtils.safeCloseStatement(statement);
        }
    }
}
