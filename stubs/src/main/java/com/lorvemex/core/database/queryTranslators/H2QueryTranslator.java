package com.lorvemex.core.database.queryTranslators;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseLockException;
import com.lorvemex.core.database.IColumn;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.persistence.mapping.PropertyMapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.h2.api.ErrorCode;

/** The stand-in's query translator for H2 (2.x). */
public class H2QueryTranslator implements IQueryTranslator {

    private static final H2QueryTranslator INSTANCE = new H2QueryTranslator();

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("ALL AND ANY ARRAY AS ASYMMETRIC"
            + " AUTHORIZATION BETWEEN BOTH CASE CAST CHECK CONSTRAINT CROSS CURRENT_CATALOG CURRENT_DATE"
            + " CURRENT_PATH CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DAY DEFAULT"
            + " DISTINCT ELSE END EXCEPT EXISTS FALSE FETCH FOR FOREIGN FROM FULL GROUP GROUPS HAVING HOUR IF"
            + " ILIKE IN INNER INTERSECT INTERVAL IS JOIN KEY LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP"
            + " MINUS MINUTE MONTH NATURAL NOT NULL OFFSET ON OR ORDER OVER PARTITION PRIMARY QUALIFY RANGE"
            + " REGEXP RIGHT ROW ROWNUM ROWS SECOND SELECT SESSION_USER SET SOME SYMMETRIC SYSTEM_USER TABLE TO"
            + " TOP TRAILING TRUE UESCAPE UNION UNIQUE UNKNOWN USER USING VALUE VALUES WHEN WHERE WINDOW WITH"
            + " YEAR _ROWID_").split(" ")));

    public static H2QueryTranslator getInstance() {
        return INSTANCE;
    }

    @Override
    public void bindVariable(PreparedStatement statement, int index, Object value, DataType dataType)
            throws SQLException, DatabaseException {
        if (value == null) {
            statement.setNull(index, sqlType(dataType));
            return;
        }
        switch (dataType) {
            case STRING:
                statement.setString(index, value.toString());
                break;
            case INTEGER:
                statement.setInt(index, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
                break;
            case LONG:
                statement.setLong(index, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
                break;
            case DATE:
                long time = value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
                statement.setTimestamp(index, new Timestamp(time));
                break;
            case BLOB:
                if (!(value instanceof byte[])) {
                    throw new DatabaseException("UnsupportedType", "A BLOB value must be a byte array, not " + value.getClass().getName());
                }
                statement.setBytes(index, (byte[]) value);
                break;
            default:
                throw new DatabaseException("UnsupportedType", "Unsupported data type " + dataType);
        }
    }

    private static int sqlType(DataType dataType) {
        switch (dataType) {
            case INTEGER:
                return Types.INTEGER;
            case LONG:
                return Types.BIGINT;
            case DATE:
                return Types.TIMESTAMP;
            case BLOB:
                return Types.VARBINARY;
            default:
                return Types.VARCHAR;
        }
    }

    @Override
    public Object retrieveVariable(ResultSet resultSet, PropertyMapping mapping) throws SQLException, DatabaseException {
        return retrieveVariable(resultSet, mapping.getDataType(), mapping.getColumn());
    }

    @Override
    public Object retrieveVariable(ResultSet resultSet, DataType dataType, String column) throws SQLException, DatabaseException {
        switch (dataType) {
            case STRING:
                return resultSet.getString(column);
            case INTEGER: {
                Object value = resultSet.getObject(column);
                return value == null ? null : Integer.valueOf(((Number) value).intValue());
            }
            case LONG: {
                Object value = resultSet.getObject(column);
                return value == null ? null : Long.valueOf(((Number) value).longValue());
            }
            case DATE: {
                Timestamp value = resultSet.getTimestamp(column);
                return value == null ? null : new Date(value.getTime());
            }
            case BLOB:
                return resultSet.getBytes(column);
            default:
                throw new DatabaseException("UnsupportedType", "Unsupported data type " + dataType);
        }
    }

    @Override
    public DatabaseException translateException(SQLException e) {
        return translateException(e, e.getMessage(), null);
    }

    @Override
    public DatabaseException translateException(SQLException e, String message) {
        return translateException(e, message, null);
    }

    @Override
    public DatabaseException translateException(SQLException e, String message, String sql) {
        String text = sql == null ? message : message + " (" + sql + ")";
        switch (e.getErrorCode()) {
            case ErrorCode.DUPLICATE_KEY_1:
                return new DatabaseException("AlreadyExists", text, e);
            case ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1:
            case ErrorCode.INDEX_ALREADY_EXISTS_1:
            case ErrorCode.DUPLICATE_COLUMN_NAME_1:
            case ErrorCode.CONSTRAINT_ALREADY_EXISTS_1:
                return new DatabaseException("ObjectAlreadyExists", text, e);
            case ErrorCode.LOCK_TIMEOUT_1:
            case ErrorCode.DEADLOCK_1:
            case ErrorCode.CONCURRENT_UPDATE_1:
                return new DatabaseLockException(text, e);
            default:
                return new DatabaseException(DatabaseException.GENERAL_ERROR, text, e);
        }
    }

    @Override
    public String quoteText(String text) {
        return text == null ? "NULL" : "'" + text.replace("'", "''") + "'";
    }

    @Override
    public String getLimitSQL(String sql, int offset, int count, String orderBy) {
        StringBuilder limited = new StringBuilder(sql);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            limited.append(" ORDER BY ").append(orderBy);
        }
        limited.append(" LIMIT ?");
        if (offset > 0) {
            limited.append(" OFFSET ").append(offset);
        }
        return limited.toString();
    }

    @Override
    public boolean isLimitBound() {
        return true;
    }

    @Override
    public int getLimitValue(int offset, int count) {
        return count;
    }

    @Override
    public String getTypeString(DataType dataType) throws UnsupportedTypeException {
        if (dataType == null) {
            throw new UnsupportedTypeException("No data type");
        }
        switch (dataType) {
            case STRING:
                return "VARCHAR";
            case INTEGER:
                return "INTEGER";
            case LONG:
                return "BIGINT";
            case DATE:
                return "TIMESTAMP";
            case BLOB:
                return "VARBINARY";
            default:
                throw new UnsupportedTypeException("Unsupported data type " + dataType);
        }
    }

    /** The column's declaration: name, type (with length for text when not 0) and NOT NULL. */
    private String getColumnDefinition(String name, DataType dataType, int length, boolean nullable)
            throws UnsupportedTypeException {
        String type = getTypeString(dataType);
        if (dataType == DataType.STRING && length > 0) {
            type += "(" + length + ")";
        }
        return escapeReservedWords(name) + " " + type + (nullable ? "" : " NOT NULL");
    }

    @Override
    public String getAddColumnQuery(String table, List<IColumn> columns) throws UnsupportedTypeException {
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(table).append(" ADD ");
        if (columns.size() == 1) {
            IColumn column = columns.get(0);
            return sql.append(getColumnDefinition(column.getName(), column.getDataType(), column.getLength(),
                    column.isNullable())).toString();
        }
        sql.append('(');
        for (int i = 0; i < columns.size(); i++) {
            IColumn column = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(getColumnDefinition(column.getName(), column.getDataType(),
                    column.getLength(), column.isNullable()));
        }
        return sql.append(')').toString();
    }

    @Override
    public String getCheckTableQuery(String table) {
        return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND UPPER(TABLE_NAME) = "
                + quoteText(table.toUpperCase(Locale.ROOT));
    }

    @Override
    public String escapeReservedWords(String word) {
        String upper = word.toUpperCase(Locale.ROOT);
        return RESERVED.contains(upper) ? "\"" + upper + "\"" : word;
    }

    @Override
    public String escapeLikeCharacters(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    @Override
    public String getIndexIncludeColumnSQL(List<String> columns) {
        return "";
    }
}
