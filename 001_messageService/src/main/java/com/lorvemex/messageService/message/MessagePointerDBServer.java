/*
 * Database-backed server for message pointers, which names its entity by MessagePointer's QName
 * and lists rows through the inherited BaseDBServer list method.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.servers.BaseDBServer;
import com.lorvemex.core.servers.IListCriteria;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of {@link IMessagePointerServer} using a database.
 */
public class MessagePointerDBServer extends BaseDBServer<IMessagePointerKey, IMessagePointer> implements
        IMessagePointerServer {

    public static final String LIST_ALL_METHOD = "listAll";

    @Override
    public QName getServerQName() throws DatabaseException {
        return MessagePointer.ENTITY_QNAME;
    }

    /**
     * Column names passed to every listAll query; they match the XML property order of
     * MessagePointer.
     */
    private static final List<String> ALL_COLUMNS = Arrays.asList(new String[] { "clientId", "lastAcked",
            "queueName" });

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointerServer#listAll(com.lorvemex.core.servers.IListCriteria)
     */
    @Override
    public List<IKeyedListElement> listAll(IListCriteria criteria) throws DatabaseException {
        // Delegates with the fixed method name and all three columns; the criteria are passed
        // through unchanged.
        return list(LIST_ALL_METHOD, criteria, ALL_COLUMNS);
    }

}
