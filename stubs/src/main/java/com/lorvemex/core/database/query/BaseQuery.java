package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.ConfiguredFilterClause;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;

import java.util.ArrayList;
import java.util.List;

/** The stand-in's common part of the query builders: the translator, the table and the WHERE conditions in the order added. */
public abstract class BaseQuery {

    protected final IQueryTranslator translator;
    protected String tableName;
    private final List<String> conditions = new ArrayList<>();

    protected BaseQuery(IQueryTranslator translator) {
        this.translator = translator;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Adds the condition {@code column = ?}. */
    public void addFilterColumn(String column) {
        conditions.add(translator.escapeReservedWords(column) + " = ?");
    }

    /** Adds the clause's conditions. */
    public void addFilter(ConfiguredFilterClause filter) {
        conditions.add(filter.getSQL(translator));
    }

    /** {@code " WHERE c1 AND c2"}, or empty. */
    protected String where() {
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    protected String table() throws DatabaseException {
        if (tableName == null || tableName.trim().isEmpty()) {
            throw new DatabaseException("ConfigurationError", "The query has no table");
        }
        return tableName;
    }
}
