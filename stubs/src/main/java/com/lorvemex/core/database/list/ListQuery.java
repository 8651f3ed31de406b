package com.lorvemex.core.database.list;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.listFilters.ComparisonOperators;
import com.lorvemex.core.listFilters.IListFilter;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.PropertyMapping;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IOrderByProperty;
import com.lorvemex.core.servers.IPageInfo;
import com.lorvemex.core.servers.SortDirection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL of list criteria over an entity mapping's columns: the WHERE of the filters, the ORDER BY
 * and the page, and their binds (filters first, then offset and count).
 */
public final class ListQuery {

    private final IEntityMapping mapping;
    private final IListCriteria criteria;
    private final IQueryTranslator translator;
    private final List<Object> values = new ArrayList<>();
    private final List<DataType> types = new ArrayList<>();

    public ListQuery(IEntityMapping mapping, IListCriteria criteria, IQueryTranslator translator) {
        this.mapping = mapping;
        this.criteria = criteria;
        this.translator = translator;
    }

    /** The mapped property or column of the name (ignoring case and underscores). */
    public PropertyMapping property(String name) throws DatabaseException {
        PropertyMapping property = mapping.findProperty(name);
        if (property == null) {
            throw new DatabaseException("UnknownProperty", "No property or column " + name + " in " + mapping.getTableName());
        }
        return property;
    }

    /** {@code " WHERE c1 op ? AND ..."}, or empty; records the binds. */
    public String where() throws DatabaseException {
        StringBuilder where = new StringBuilder();
        if (criteria == null) {
            return "";
        }
        for (IListFilter filter : criteria.getFilters()) {
            PropertyMapping property = property(filter.getPropertyName());
            ComparisonOperators operator = filter.getComparisonOperator() == null ? ComparisonOperators.EQUALS
                    : filter.getComparisonOperator();
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(translator.escapeReservedWords(property.getColumn()))
                    .append(' ').append(operator.getSQL()).append(" ?");
            Object value = filter.getValue();
            if (operator == ComparisonOperators.CONTAINS) {
                value = "%" + translator.escapeLikeCharacters(String.valueOf(value)) + "%";
                types.add(DataType.STRING);
            } else {
                types.add(property.getDataType());
            }
            values.add(value);
        }
        return where.toString();
    }

    /** {@code " ORDER BY c1 ASC, ..."}, or empty. */
    public String orderBy() throws DatabaseException {
        StringBuilder order = new StringBuilder();
        if (criteria == null) {
            return "";
        }
        for (IOrderByProperty orderBy : criteria.getOrderByProperties()) {
            order.append(order.length() == 0 ? " ORDER BY " : ", ")
                    .append(translator.escapeReservedWords(property(orderBy.getPropertyName()).getColumn()))
                    .append(orderBy.getSortDirection() == SortDirection.DESCENDING ? " DESC" : " ASC");
        }
        return order.toString();
    }

    /** The page's {@code " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY"} (count 0: no limit), or empty; records the binds. */
    public String page() {
        IPageInfo page = criteria == null ? null : criteria.getPageInfo();
        if (page == null || (page.getRowOffset() <= 0 && page.getRowCount() <= 0)) {
            return "";
        }
        values.add(Math.max(page.getRowOffset(), 0));
        types.add(DataType.INTEGER);
        if (page.getRowCount() <= 0) {
            return " OFFSET ? ROWS";
        }
        values.add(page.getRowCount());
        types.add(DataType.INTEGER);
        return " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    /** Binds the recorded values from parameter {@code first}; returns the next parameter index. */
    public int bind(PreparedStatement statement, int first) throws SQLException, DatabaseException {
        int index = first;
        for (int i = 0; i < values.size(); i++) {
            translator.bindVariable(statement, index++, values.get(i), types.get(i));
        }
        return index;
    }
}
