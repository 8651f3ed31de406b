package com.lorvemex.core.listFilters;

/**
 * Stand-in for the framework's list filter: a property compared with a value. The property name maps
 * to a column of the list ignoring case and underscores ("QueueName" matches Queue_Name).
 */
public interface IListFilter {

    String getPropertyName();

    Object getValue();

    ComparisonOperators getComparisonOperator();

    void setComparisonOperator(ComparisonOperators comparisonOperator);
}
