package com.lorvemex.core.listFilters;

/** Stand-in for the framework's MatchTextValueFilter: the property equal to the text. */
public class MatchTextValueFilter extends TextValueFilter {

    public MatchTextValueFilter(String propertyName, String value) {
        super(propertyName, value);
    }
}
