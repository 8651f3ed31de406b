package com.lorvemex.core.servers;

/** Stand-in for the framework's OrderByProperty. */
public class OrderByProperty implements IOrderByProperty {

    private final String propertyName;
    private final SortDirection sortDirection;

    public OrderByProperty(String propertyName, SortDirection sortDirection) {
        this.propertyName = propertyName;
        this.sortDirection = sortDirection;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public SortDirection getSortDirection() {
        return sortDirection;
    }
}
