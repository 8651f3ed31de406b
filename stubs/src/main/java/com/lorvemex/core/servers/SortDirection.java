package com.lorvemex.core.servers;

/** Stand-in for the framework's sort direction of a list. */
public enum SortDirection {
    ASCENDING, DESCENDING
}
