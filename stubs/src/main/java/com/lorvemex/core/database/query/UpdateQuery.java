package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.servers.LockType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's UpdateQuery: {@code UPDATE t SET c1 = ?, ... WHERE f1 = ? AND ...} (updates lock their rows). */
public class UpdateQuery extends BaseQuery implements IUpdateQuery {

    private final List<String> columns = new ArrayList<>();

    public UpdateQuery(IQueryTranslator translator, LockType lockType) {
        super(translator);
    }

    @Override
    public void addColumn(String column) {
        columns.add(translator.escapeReservedWords(column) + " = ?");
    }

    @Override
    public String getSQL() throws DatabaseException {
        if (columns.isEmpty()) {
            throw new DatabaseException("ConfigurationError", "The update of " + table() + " sets no column");
        }
        return "UPDATE " + table() + " SET " + String.join(", ", columns) + where();
    }
}
