package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;

/** Stand-in for the framework's TruncateQuery: {@code TRUNCATE TABLE t}. */
public class TruncateQuery extends BaseQuery implements ITruncateQuery {

    public TruncateQuery(IQueryTranslator translator) {
        super(translator);
    }

    @Override
    public String getSQL() throws DatabaseException {
        return "TRUNCATE TABLE " + table();
    }
}
