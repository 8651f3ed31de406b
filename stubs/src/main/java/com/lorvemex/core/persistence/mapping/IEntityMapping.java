package com.lorvemex.core.persistence.mapping;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's entity mapping: the table of an entity, each property's column,
 * type, length and key flag, and the table's indexes.
 */
public interface IEntityMapping extends ITableMapping {

    /** The entity's QName; null for a table without an entity. */
    QName getEntityQName();

    /** Class instantiated for loaded entities (may be abstract when nothing is loaded); may be null. */
    String getEntityClassName();

    /** Class of the entity's key, built for list elements; may be null. */
    String getKeyClassName();

    List<PropertyMapping> getProperties();

    List<IIndex> getIndexes();

    /** The property named {@code name}, else the one whose column is {@code name} – both matched ignoring case and underscores; null if none. */
    PropertyMapping findProperty(String name);
}
