package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.servers.BaseDBServer;
import com.lorvemex.core.servers.IListCriteria;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The database server for the active queue entity.
 *
 */
public class ActiveQueueDBServer extends BaseDBServer<IActiveQueueKey, IActiveQueue> implements
		IActiveQueueServer {

	/**
	 * Name of the listAll SQL method
	 */
	public static final String LIST_ALL_METHOD = "listAll";
	
	/**
	 * The list of the columns output by the SQL selects in this class
	 */
	private static final List<String> ALL_COLUMNS = Arrays.asList(new String[] {
			"queueName",
			"nextMessageId",
			"queueServerQName"});

	/**
	 * Gets the QName of this server
	 *
	 * @return The QName of this server
	 * @throws DatabaseException
	 */
	@Override
	public QName getServerQName() throws DatabaseException 
	{
		// This returns the entity's QName, so the server and the ActiveQueue entity share one
		// identity.
		return ActiveQueue.ENTITY_QNAME;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<IKeyedListElement> listAll(IListCriteria criteria) 
		throws DatabaseException
	{
		// ALL_COLUMNS must match, in name and order, the columns that the SQL named by
		// LIST_ALL_METHOD selects.
		return list(LIST_ALL_METHOD, criteria, ALL_COLUMNS);
	}
}
