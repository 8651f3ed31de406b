package com.lorvemex.core.servers;

/**
 * Stand-in for the framework's list metadata: a named list of a server, defined by the SQL select
 * whose rows it lists (filters, order and page are applied over that select's columns).
 */
public interface IListMetaData {

    String getListName();

    String getSQL();
}
