package com.lorvemex.core.servers;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.entities.IKeyedEntity;

import java.util.List;

import javax.xml.namespace.QName;

/** Stand-in for the framework's entity server: stores, loads and lists one kind of entity. */
public interface IServer<K extends IEntityKey, E extends IKeyedEntity<K>> {

    QName getServerQName() throws DatabaseException;

    @SuppressWarnings("rawtypes")
    List<IKeyedListElement> listAll(IListCriteria criteria) throws DatabaseException;

    /** The number of elements of the named list passing the criteria's filters. */
    int countAll(String listName, IListCriteria criteria) throws DatabaseException;

    /** The stored entity; a NoSuchRecordException when there is none. */
    E load(K key, LockType lockType) throws DatabaseException;

    /** Stores the entity, adding or replacing its row. */
    void save(E entity) throws DatabaseException;

    void delete(K key) throws DatabaseException;

    boolean checkExists(K key) throws DatabaseException;
}
