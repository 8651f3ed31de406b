package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;

/** Stand-in for the framework's CheckTableQuery (table name in any case). */
public class CheckTableQuery extends BaseQuery implements ICheckTableQuery {

    public CheckTableQuery(IQueryTranslator translator) {
        super(translator);
    }

    @Override
    public String getSQL() throws DatabaseException {
        return translator.getCheckTableQuery(table());
    }
}
