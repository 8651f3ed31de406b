package com.lorvemex.core.listFilters;

/** Stand-in for the framework's MinimumLongValueFilter: the property at least the value (operator replaceable). */
public class MinimumLongValueFilter extends LongValueFilter {

    public MinimumLongValueFilter(String propertyName, long minimum) {
        super(propertyName, minimum, ComparisonOperators.GREATER_THAN_OR_EQUALS);
    }
}
