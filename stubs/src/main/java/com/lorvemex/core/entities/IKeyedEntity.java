package com.lorvemex.core.entities;

/** Stand-in for the framework's keyed entity: an entity with a key. */
public interface IKeyedEntity<K extends IEntityKey> extends IEntity {

    K getKey();

    void setKeyProperties(K key);
}
