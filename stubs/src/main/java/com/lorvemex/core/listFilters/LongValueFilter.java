package com.lorvemex.core.listFilters;

/** Stand-in for the framework's LongValueFilter: a property compared with a number, EQUALS by default. */
public class LongValueFilter implements IListFilter {

    private final String propertyName;
    private final long value;
    private ComparisonOperators comparisonOperator;

    public LongValueFilter(String propertyName, long value) {
        this(propertyName, value, ComparisonOperators.EQUALS);
    }

    protected LongValueFilter(String propertyName, long value, ComparisonOperators comparisonOperator) {
        this.propertyName = propertyName;
        this.value = value;
        this.comparisonOperator = comparisonOperator;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public ComparisonOperators getComparisonOperator() {
        return comparisonOperator;
    }

    @Override
    public void setComparisonOperator(ComparisonOperators comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }
}
