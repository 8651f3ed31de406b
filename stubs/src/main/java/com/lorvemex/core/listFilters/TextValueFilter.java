package com.lorvemex.core.listFilters;

/** Stand-in for the framework's TextValueFilter: a property compared with a text, EQUALS by default (CONTAINS: the text anywhere). */
public class TextValueFilter implements IListFilter {

    private final String propertyName;
    private final String value;
    private ComparisonOperators comparisonOperator = ComparisonOperators.EQUALS;

    public TextValueFilter(String propertyName, String value) {
        this.propertyName = propertyName;
        this.value = value;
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
