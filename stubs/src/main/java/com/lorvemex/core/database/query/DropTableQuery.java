package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;

/** Stand-in for the framework's DropTableQuery: {@code DROP TABLE t}. */
public class DropTableQuery extends BaseQuery implements IDropTableQuery {

    public DropTableQuery(IQueryTranslator translator) {
        super(translator);
    }

    @Override
    public String getSQL() throws DatabaseException {
        return "DROP TABLE " + table();
    }
}
