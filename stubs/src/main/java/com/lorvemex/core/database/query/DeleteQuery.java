package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;

/** Stand-in for the framework's DeleteQuery: {@code DELETE FROM t WHERE c = ? AND ...}. */
public class DeleteQuery extends BaseQuery implements IDeleteQuery {

    public DeleteQuery(IQueryTranslator translator) {
        super(translator);
    }

    @Override
    public String getSQL() throws DatabaseException {
        return "DELETE FROM " + table() + where();
    }
}
