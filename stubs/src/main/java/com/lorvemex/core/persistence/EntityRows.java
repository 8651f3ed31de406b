package com.lorvemex.core.persistence;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.entities.IEntity;
import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.PropertyMapping;
import com.lorvemex.core.utilities.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The stand-in's mapping of entities to rows: reads and writes bean properties (dotted paths for
 * nested beans, names matched ignoring case and underscores) and builds the insert, update and key
 * statements of an entity mapping.
 */
public final class EntityRows {

    private EntityRows() {
    }

    // ---------------------------------------------------------------- statements

    /** Inserts the entity's row; a duplicate key gives code "AlreadyExists". */
    public static void insert(IDBConnection connection, IEntity entity, IEntityMapping mapping) throws DatabaseException {
        IQueryTranslator translator = connection.getQueryTranslator();
        List<PropertyMapping> columns = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (PropertyMapping property : mapping.getProperties()) {
            if (!property.isIdentity()) {
                columns.add(property);
                names.append(names.length() == 0 ? "" : ", ").append(translator.escapeReservedWords(property.getColumn()));
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
        }
        String sql = "INSERT INTO " + mapping.getTableName() + " (" + names + ") VALUES (" + marks + ")";
        execute(connection, sql, columns, writeValues(entity, columns, true), "Failed to insert into " + mapping.getTableName());
    }

    /** Updates the entity's row (found by its key properties); returns the rows changed. */
    public static int update(IDBConnection connection, IEntity entity, IEntityMapping mapping) throws DatabaseException {
        IQueryTranslator translator = connection.getQueryTranslator();
        List<PropertyMapping> columns = new ArrayList<>();
        StringBuilder sets = new StringBuilder();
        for (PropertyMapping property : mapping.getProperties()) {
            String generated = property.getGenerated();
            if (!property.isKey() && !property.isIdentity() && !"vmid".equals(generated) && !"entityName".equals(generated)) {
                columns.add(property);
                sets.append(sets.length() == 0 ? "" : ", ").append(translator.escapeReservedWords(property.getColumn())).append(" = ?");
            }
        }
        List<PropertyMapping> keys = keyProperties(mapping);
        if (columns.isEmpty()) {
            return 1;
        }
        List<PropertyMapping> all = new ArrayList<>(columns);
        all.addAll(keys);
        List<Object> values = writeValues(entity, columns, false);
        for (PropertyMapping key : keys) {
            values.add(readProperty(entity, key.getName()));
        }
        String sql = "UPDATE " + mapping.getTableName() + " SET " + sets + keyWhere(translator, keys);
        return execute(connection, sql, all, values, "Failed to update " + mapping.getTableName());
    }

    private static int execute(IDBConnection connection, String sql, List<PropertyMapping> columns, List<Object> values,
            String failure) throws DatabaseException {
        IQueryTranslator translator = connection.getQueryTranslator();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql, true);
            for (int i = 0; i < columns.size(); i++) {
                translator.bindVariable(statement, i + 1, values.get(i), columns.get(i).getDataType());
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw translator.translateException(e, failure, sql);
        } finally {
            DatabaseUtils.safeCloseStatement(statement);
        }
    }

    /** The values to write for the columns, generating those the mapping generates. */
    private static List<Object> writeValues(IEntity entity, List<PropertyMapping> columns, boolean inserting)
            throws DatabaseException {
        List<Object> values = new ArrayList<>();
        for (PropertyMapping property : columns) {
            String generated = property.getGenerated();
            Object value;
            if ("entityName".equals(generated)) {
                value = entity.getEntityQName().toString();
            } else if ("timestamp".equals(generated)) {
                value = System.currentTimeMillis();
            } else if ("now".equals(generated)) {
                value = new Date();
                writeProperty(entity, property.getName(), value, false);
            } else {
                value = readProperty(entity, property.getName());
                if (value == null && inserting && "vmid".equals(generated)) {
                    value = StringUtils.getVMID();
                    writeProperty(entity, property.getName(), value, false);
                }
            }
            values.add(value);
        }
        return values;
    }

    /** The key properties of the mapping, in mapping order. */
    public static List<PropertyMapping> keyProperties(IEntityMapping mapping) throws DatabaseException {
        List<PropertyMapping> keys = new ArrayList<>();
        for (PropertyMapping property : mapping.getProperties()) {
            if (property.isKey()) {
                keys.add(property);
            }
        }
        if (keys.isEmpty()) {
            throw new DatabaseException("ConfigurationError", "The mapping of " + mapping.getTableName() + " has no key");
        }
        return keys;
    }

    /** {@code " WHERE k1 = ? AND k2 = ?"} for the key properties. */
    public static String keyWhere(IQueryTranslator translator, List<PropertyMapping> keys) {
        StringBuilder where = new StringBuilder();
        for (PropertyMapping key : keys) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(translator.escapeReservedWords(key.getColumn())).append(" = ?");
        }
        return where.toString();
    }

    /** The values of the key's components, in the order of the mapping's key properties. */
    public static List<Object> keyValues(IEntityMapping mapping, IEntityKey key) throws DatabaseException {
        Map<PropertyMapping, String> components = new LinkedHashMap<>();
        for (String[] component : key.getComponents()) {
            PropertyMapping property = mapping.findProperty(component[0]);
            if (property == null || !property.isKey()) {
                throw new DatabaseException("ConfigurationError", "Key property " + component[0] + " is not a key of " + mapping.getTableName());
            }
            components.put(property, component[1]);
        }
        List<Object> values = new ArrayList<>();
        for (PropertyMapping property : keyProperties(mapping)) {
            if (!components.containsKey(property)) {
                throw new DatabaseException("ConfigurationError", "The key lacks " + property.getName() + " of " + mapping.getTableName());
            }
            values.add(components.get(property));
        }
        return values;
    }

    // ---------------------------------------------------------------- building entities and keys

    /** A new instance of the mapping's entity class with the row's property values. */
    public static Object readEntity(ResultSet row, IEntityMapping mapping, IQueryTranslator translator)
            throws SQLException, DatabaseException {
        Object entity = newInstance(mapping.getEntityClassName(), mapping);
        for (PropertyMapping property : mapping.getProperties()) {
            writeProperty(entity, property.getName(), translator.retrieveVariable(row, property), true);
        }
        return entity;
    }

    /** The key of the row: an instance of the mapping's key class with its key properties set; null without a key class. */
    public static Object readKey(ResultSet row, IEntityMapping mapping, IQueryTranslator translator)
            throws SQLException, DatabaseException {
        if (mapping.getKeyClassName() == null) {
            return null;
        }
        Object key = newInstance(mapping.getKeyClassName(), mapping);
        for (PropertyMapping property : keyProperties(mapping)) {
            writeProperty(key, property.getName(), translator.retrieveVariable(row, property), true);
        }
        return key;
    }

    /** The value in the Java type of the property of the mapping's entity class (e.g. a QName from text), else as read. */
    public static Object toPropertyType(Object value, IEntityMapping mapping, String propertyName) {
        if (value == null || mapping.getEntityClassName() == null) {
            return value;
        }
        try {
            Class<?> type = Class.forName(mapping.getEntityClassName());
            for (String name : propertyName.split("\\.")) {
                Method getter = findMethod(type, name, true);
                if (getter == null) {
                    return value;
                }
                type = getter.getReturnType();
            }
            return convert(value, type);
        } catch (ClassNotFoundException | RuntimeException e) {
            return value;
        }
    }

    private static Object newInstance(String className, IEntityMapping mapping) throws DatabaseException {
        try {
            Class<?> type = Class.forName(className);
            if (Modifier.isAbstract(type.getModifiers())) {
                throw new DatabaseException("ConfigurationError", "Class " + className + " of " + mapping.getTableName() + " is abstract");
            }
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("ConfigurationError", "Cannot create " + className + " for " + mapping.getTableName(), e);
        }
    }

    // ---------------------------------------------------------------- bean properties

    /** The value of the (dotted) property; null when a bean on the path is null or has no getter. */
    public static Object readProperty(Object bean, String path) throws DatabaseException {
        Object value = bean;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            Method getter = findMethod(value.getClass(), name, true);
            if (getter == null) {
                return null;
            }
            value = invoke(getter, value);
        }
        return value;
    }

    /**
     * Sets the (dotted) property, converting the value to the setter's type; does nothing when there
     * is no setter, a bean on the path is null, or (with {@code skipNull}) the value is null.
     */
    public static void writeProperty(Object bean, String path, Object value, boolean skipNull) throws DatabaseException {
        if (value == null && skipNull) {
            return;
        }
        String[] names = path.split("\\.");
        Object target = bean;
        for (int i = 0; i < names.length - 1 && target != null; i++) {
            Method getter = findMethod(target.getClass(), names[i], true);
            target = getter == null ? null : invoke(getter, target);
        }
        if (target == null) {
            return;
        }
        Method setter = findMethod(target.getClass(), names[names.length - 1], false);
        if (setter == null || (value == null && setter.getParameterTypes()[0].isPrimitive())) {
            return;
        }
        invoke(setter, target, convert(value, setter.getParameterTypes()[0]));
    }

    private static Method findMethod(Class<?> type, String property, boolean getter) {
        String wanted = property.replace("_", "").toLowerCase(Locale.ROOT);
        for (Method method : type.getMethods()) {
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (getter && method.getParameterCount() == 0 && method.getReturnType() != void.class
                    && (name.equals("get" + wanted) || name.equals("is" + wanted))) {
                return method;
            }
            if (!getter && method.getParameterCount() == 1 && name.equals("set" + wanted)) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object... arguments) throws DatabaseException {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new DatabaseException("FailedToMap", "Failed to call " + method.getName() + ": " + cause, cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new DatabaseException("FailedToMap", "Failed to call " + method.getName(), e);
        }
    }

    /** The value converted to the type: numbers between number types, text to QName, dates, or text. */
    static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == boolean.class || type == Boolean.class) {
                return number.intValue() != 0;
            }
        }
        if (value instanceof String) {
            String text = (String) value;
            if (type == QName.class) {
                return QName.valueOf(text);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(text.trim());
            }
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text.trim());
            }
            if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text.trim());
            }
        }
        if (value instanceof Date && type == long.class || value instanceof Date && type == Long.class) {
            return ((Date) value).getTime();
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }
}
