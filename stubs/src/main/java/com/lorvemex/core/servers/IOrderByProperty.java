package com.lorvemex.core.servers;

/** Stand-in for the framework's list ordering: a property and a direction. */
public interface IOrderByProperty {

    String getPropertyName();

    SortDirection getSortDirection();
}
