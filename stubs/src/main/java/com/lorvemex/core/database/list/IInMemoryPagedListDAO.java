package com.lorvemex.core.database.list;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IListMetaData;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's list DAO: lists the rows of a list's SQL, filtered, ordered and paged
 * by the criteria, as elements holding the entity key and the data columns asked for (property
 * names of the entity's mapping, dotted for nested properties).
 */
public interface IInMemoryPagedListDAO {

    void setListMetaData(IListMetaData listMetaData);

    void setDataColumns(String[] dataColumns);

    void setEntityQName(QName entityQName);

    @SuppressWarnings("rawtypes")
    List<IKeyedListElement> list(IListCriteria criteria) throws DatabaseException;
}
