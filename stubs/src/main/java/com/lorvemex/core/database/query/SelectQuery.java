package com.lorvemex.core.database.query;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.servers.LockGranularity;
import com.lorvemex.core.servers.LockType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's SelectQuery: {@code SELECT cols FROM t WHERE ... GROUP BY ...}, with
 * {@code FOR UPDATE} for the update and exclusive locks (H2 locks rows whatever the granularity).
 */
public class SelectQuery extends BaseQuery implements ISelectQuery {

    private final LockType lockType;
    private final List<String> columns = new ArrayList<>();
    private String groupBy;

    public SelectQuery(IQueryTranslator translator, LockType lockType) {
        this(translator, lockType, LockGranularity.ROW_LOCK);
    }

    public SelectQuery(IQueryTranslator translator, LockType lockType, LockGranularity lockGranularity) {
        super(translator);
        this.lockType = lockType;
    }

    @Override
    public void addColumn(String column) {
        columns.add(column);
    }

    @Override
    public void setGroupByClause(String groupBy) {
        this.groupBy = groupBy;
    }

    @Override
    public String getSQL() throws DatabaseException {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns.isEmpty() ? "*" : String.join(", ", columns))
                .append(" FROM ").append(table()).append(where());
        if (groupBy != null && !groupBy.trim().isEmpty()) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (lockType != null && lockType.locksRows()) {
            sql.append(" FOR UPDATE");
        }
        return sql.toString();
    }
}
