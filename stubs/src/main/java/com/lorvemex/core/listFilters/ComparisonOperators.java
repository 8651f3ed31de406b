package com.lorvemex.core.listFilters;

/** Stand-in for the framework's comparison operators of list filters; CONTAINS is a text match (SQL LIKE). */
public enum ComparisonOperators {
    EQUALS("="), GREATER_THAN(">"), GREATER_THAN_OR_EQUALS(">="), LESS_THAN("<"),
    LESS_THAN_OR_EQUALS("<="), CONTAINS("LIKE");

    private final String sql;

    ComparisonOperators(String sql) {
        this.sql = sql;
    }

    /** The SQL operator. */
    public String getSQL() {
        return sql;
    }
}
