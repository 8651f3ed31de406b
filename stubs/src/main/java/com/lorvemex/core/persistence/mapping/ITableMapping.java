package com.lorvemex.core.persistence.mapping;

/** Stand-in for the framework's table mapping: the table an entity is stored in. */
public interface ITableMapping {

    String getTableName();
}
