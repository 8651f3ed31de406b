package com.lorvemex.core.database.list;

import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.listFilters.ComparisonOperators;

/**
 * Stand-in for the framework's ConfiguredFilterClause: one or more {@code column <op> ?} conditions,
 * AND-joined (CONTAINS is {@code LIKE ?}); the caller binds the values.
 */
public class ConfiguredFilterClause {

    private final String[] columns;
    private final ComparisonOperators[] operators;

    public ConfiguredFilterClause(String column, ComparisonOperators operator, DataType dataType) {
        this(new String[] {column}, new Object[1], false, new ComparisonOperators[] {operator}, new DataType[] {dataType}, false);
    }

    /** The values (the caller binds them), data types and two flags are kept for the framework's signature. */
    public ConfiguredFilterClause(String[] columns, Object[] values, boolean flag1, ComparisonOperators[] operators,
            DataType[] dataTypes, boolean flag2) {
        this.columns = columns;
        this.operators = operators;
    }

    /** {@code c1 <op> ? AND c2 <op> ?}. */
    public String getSQL(IQueryTranslator translator) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(translator.escapeReservedWords(columns[i])).append(' ')
                    .append(operators[i].getSQL()).append(" ?");
        }
        return sql.toString();
    }
}
