package com.lorvemex.core.listFilters;

/** Stand-in for the framework's MaximumLongValueFilter: the property at most the value (operator replaceable). */
public class MaximumLongValueFilter extends LongValueFilter {

    public MaximumLongValueFilter(String propertyName, long maximum) {
        super(propertyName, maximum, ComparisonOperators.LESS_THAN_OR_EQUALS);
    }
}
