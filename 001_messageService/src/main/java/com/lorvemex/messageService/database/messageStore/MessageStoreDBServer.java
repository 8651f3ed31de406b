/*
 * Keeps queued messages in database tables. Each written message becomes a row tagged with its
 * queue name and the next sequence id, which comes from the queue's ActiveQueues row. Each client
 * has a pointer row holding the Last_Acked sequence id it has consumed. Reads return rows past
 * that pointer in sequence order, and acknowledgements move the pointer forward. Two static
 * caches, one for queues already read to their end and one for sequence ids by message id, plus a
 * static purge thread, are shared by every instance. Each database method begins and ends a
 * transaction on the current DataAccessContext session, and the helpers they call begin and end
 * further transactions on that same session.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.list.ConfiguredFilterClause;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.database.query.CheckTableQuery;
import com.lorvemex.core.database.query.DeleteQuery;
import com.lorvemex.core.database.query.ICheckTableQuery;
import com.lorvemex.core.database.query.IDeleteQuery;
import com.lorvemex.core.database.query.IInsertQuery;
import com.lorvemex.core.database.query.ISelectQuery;
import com.lorvemex.core.database.query.IUpdateQuery;
import com.lorvemex.core.database.query.InsertQuery;
import com.lorvemex.core.database.query.SelectQuery;
import com.lorvemex.core.database.query.UpdateQuery;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.listFilters.ComparisonOperators;
import com.lorvemex.core.objectCache.CacheManager;
import com.lorvemex.core.persistence.mapping.PropertyMapping;
import com.lorvemex.core.servers.BaseDBServer;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IListMetaData;
import com.lorvemex.core.servers.LockGranularity;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.servers.ServerDefinitionRegister;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.activeQueue.ActiveQueue;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IMessageKey;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.message.MessageDeserializer;
import com.lorvemex.messageService.message.MessageSerializer;
import com.lorvemex.objectCache.CacheMode;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Generic over the message key type K and message type M. Table names come from getQueueTableName
 * and getQueuePointerTableName, which here ignore the queue name, so all queues share one message
 * table and one pointer table unless a subclass overrides them.
 */
public class MessageStoreDBServer<K extends IMessageKey, M extends IMessage<K>> extends BaseDBServer<K, M> implements IMessageStoreServer<K, M>
{
	public static final String	QUEUE_TABLE_NAME_PREFIX		= "Queue";

	/**
	 * Method names passed to the inherited list(...) call by listAll, listMessages,
	 * listQueueMessages and listWithCorrelationId, each with its own set of data columns.
	 */
	public static final String	LIST_ALL_METHOD					= "listAll";
	protected static final String	LIST_QUEUE_MESSAGES_METHOD		= "listQueueMessages";
	private static final String	LIST_MESSAGES_METHOD			= "listMessages";
	private static final String	LIST_WITH_CORRELATION_ID_METHOD	= "listWithCorrelationId";
	
	/**
	 * Handed out by getMinimumSupportedVersion at the end of the class.
	 */
	private final static IVersion	MINIMUM_SUPPORTED_VERSION	= Version.getInstance ("1.8");
	
	private static final Logger log = Logger.getLogger (MessageStoreDBServer.class.getName ());
	
	/**
	 * Stays null until setServerQName is called; getServerQName then falls back to
	 * Message.ENTITY_QNAME. The resolved name is written to ActiveQueues.Queue_Server_Name and
	 * keys the list metadata lookup.
	 */
	private QName serverName;
	
	/**
	 * Static, so one purge thread is shared by every instance in the JVM; startPurgeThread creates
	 * it only while this is null and stopPurgeThread resets it.
	 */
	private static MessageStorePurgeThread purgeThread = null;

	/**
	 * Pairs a message table name with its pointer table name so findQueueGroups can gather queues
	 * stored in the same tables and count them with one query per pair.
	 */
	private class QueueInfo
	{
		private final String queueTableName;
		private final String queuePtrTableName;
		
		private QueueInfo (String queueTableName, String queuePtrTableName)
		{
			this.queueTableName = queueTableName;
			this.queuePtrTableName = queuePtrTableName;
		}

		@Override
		public boolean equals (Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!o.getClass ().equals (QueueInfo.class))
			{
				return false;
			}
			QueueInfo queueInfo = (QueueInfo) o;
			// Two instances are equal only when both table names match, with null matching null;
			// hashCode combines the same two fields, so HashMap grouping in findQueueGroups stays
			// consistent with equals.
			if (queueTableName != null ? !queueTableName.equals (queueInfo.queueTableName) : queueInfo.queueTableName != null)
			{
				return false;
			}
			return queuePtrTableName != null ? queuePtrTableName.equals (queueInfo.queuePtrTableName) : queueInfo.queuePtrTableName == null;
		}

		@Override
		public int hashCode ()
		{
			// Standard 31-multiplier combination: with both names null the hash is 0, and with
			// only the pointer name null it is 31 times the message table name's hash.
			int result = queueTableName != null ? queueTableName.hashCode () : 0;
			result = 31 * result + (queuePtrTableName != null ? queuePtrTableName.hashCode () : 0);
			return result;
		}
	}
	
	/**
	 * Maps a queue name to the sequence id a reader had reached when its read found no more rows.
	 * A later read whose pointer equals that value returns an empty list without querying. The key
	 * is the queue only, not the client. write does not touch this cache, so a new message stays
	 * unseen by a reader at that pointer until the entry times out or another read returns rows
	 * and removes it.
	 */
	private static final String EMPTY_LIST_CACHE = MessageStoreDBServer.class.getName () + ".LatestMessageIDs";
	/**
	 * Maps "queueName|messageId" to the message's sequence id. Reads that do not acknowledge fill
	 * it so that acknowledge can skip its lookup query; for queue Orders and message 42 the key is
	 * "Orders|42".
	 */
	private static final String SEQUENCE_ID_CACHE = MessageStoreDBServer.class.getName () + ".SequenceIdCache";
	/**
	 * Read once when the class loads from core configuration, defaulting to 500, and passed to
	 * prepareCache together with the empty-list cache name.
	 */
	private static final int EMPTY_LIST_TIMEOUT = PropertyRegistry.getCoreConfigs().getIntProperty ("MessageService.MessageStore.DBEmptyListTimeOut", 500);
	/**
	 * Lock type used when getNextMessageId reads the queue's ActiveQueues row during write; set
	 * once in the static block below.
	 */
	private static final LockType INSERT_LOCK_TYPE;
	static
	{
		// Both caches are prepared when the class loads, before any instance can put or get
		// entries.
		CacheManager.prepareCache (EMPTY_LIST_CACHE, EMPTY_LIST_TIMEOUT, 1000, CacheMode.UNSAFE);
		CacheManager.prepareCache (SEQUENCE_ID_CACHE, 5000, 1000, CacheMode.UNSAFE);
		// UPDATE_LOCK is assigned before the try, so if reading the property throws, the catch
		// leaves the default in place and the final field is still assigned exactly once after the
		// block.
		LockType lockType = LockType.UPDATE_LOCK;
		try
		{
			// Only a true MessageStore.DisableInsertLock property switches the ActiveQueues read
			// to READ_LOCK_NO_CACHE; a missing property counts as false.
			if (PropertyRegistry.getCoreConfigs ().getBooleanProperty ("MessageStore.DisableInsertLock", false))
			{
				lockType = LockType.READ_LOCK_NO_CACHE;
			}
			else
			{
				lockType = LockType.UPDATE_LOCK;
			}
		}
		catch (Throwable t)
		{
			// OK
		}
		INSERT_LOCK_TYPE = lockType;
	}
	
	/**
	 * Sets the QName of the server. Defaults to {@link Message#ENTITY_QNAME} if not called.
	 * 
	 * @param serverName
	 */
	public void setServerQName(QName serverName)
	{
		this.serverName = serverName;
	}

	/**
	 * Returns the {@link QName} of the server
	 */
	@Override
	public QName getServerQName () throws DatabaseException
	{
		// A null name means setServerQName was never called, or was called with null.
		if (this.serverName != null)
		{
			return this.serverName;
		}
		return Message.ENTITY_QNAME;
	}

	/**
	 * Returns the total number of messages on the queue for all clients. This can
	 * be an expensive query.
	 * 
	 * @param queueName
	 * @return The total number of messages on the queue for all clients
	 * @throws DatabaseException if a database error occurs
	 */
	@Override
	public long getTotalQueueSize (String queueName) throws DatabaseException
	{
		// Counts every row in the queue's table carrying this queue name, regardless of client
		// pointers or expiry. This differs from getPendingItemCount, which counts only unread,
		// unexpired rows.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = null;
		IQueryTranslator translator = null;
		boolean success = true;
		PreparedStatement stmt = null;
		try
		{
			transaction = session.beginTransaction ();
			translator = session.getQueryTranslator ();
			ISelectQuery selectQuery = new SelectQuery (translator, LockType.READ_LOCK);
			selectQuery.setTableName (getQueueTableName (queueName));
			selectQuery.addColumn ("Count(*) as Count");
			// The single filter puts the queue name at bind position 1 below.
			selectQuery.addFilter (new ConfiguredFilterClause ("Queue_Name", ComparisonOperators.EQUALS, DataType.STRING));
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			ResultSet rs = stmt.executeQuery ();
			// An empty result set and a null Count both yield 0, so a queue with no rows reports
			// size 0.
			if (!rs.next ())
			{
				return 0;
			}
			Long count = (Long) translator.retrieveVariable (rs, new PropertyMapping ("Count", DataType.LONG));
			if (count == null)
			{
				return 0;
			}
			return count;
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			throw translator.translateException (e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				DatabaseUtils.safeCommit (transaction);
			}
			else
			{
				DatabaseUtils.safeRollback (transaction);
			}
		}
	}
	
	/**
	 * Returns the total number of messages on each queue for all clients. This can
	 * be an expensive query.
	 * 
	 * @param queueNames queue names to return the sizes for
	 * @return The total number of messages on each queue for all clients
	 * @throws DatabaseException if a database error occurs
	 */
	@Override
	public Map<String, Long> getTotalQueueSizes (List<String> queueNames) throws DatabaseException
	{
		// Each requested name is seeded with 0, so queues without rows still appear. Queues are
		// then grouped by table pair, and each distinct pair is counted with a single GROUP BY
		// query. With the default table names, every queue lands in one group and one query runs.
		Map<QueueInfo, List<String>> groups = findQueueGroups(queueNames);
		Map<String, Long> returnMap = new HashMap<> ();
		for (String queueName : queueNames)
		{
			returnMap.put (queueName, 0L);
		}
		
		Set<QueueInfo> queueInfos = groups.keySet ();
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = null;
		try
		{
			transaction = session.beginTransaction ();
			for (QueueInfo queueInfo : queueInfos)
			{
				PreparedStatement stmt = null;
				IQueryTranslator translator = null;
				ResultSet rs = null;
				try
				{
					translator = session.getQueryTranslator ();
					WrappedDBConnection connection = (WrappedDBConnection) session.getConnection ();
					// The query has no WHERE clause and no bind variables. It returns a count for
					// every Queue_Name present in the table, so the returned map can also hold
					// queues that were not requested.
					String query = "select \n" +
						"\tQueue_Name AS QueueName\n" +
						"\t, Count( *) as QueueSize\n" +
						" FROM " + queueInfo.queueTableName +
						" GROUP BY Queue_Name";
					stmt = connection.prepareStatement (query, true);
					rs = stmt.executeQuery ();
					while (rs.next ())
					{
						String queueName = (String) translator.retrieveVariable (rs, new PropertyMapping ("QueueName", DataType.STRING));
						Long queueSize = (Long) translator.retrieveVariable (rs, new PropertyMapping ("QueueSize", DataType.LONG));
						// Replaces the seeded 0 for queues that have rows; the table name in the
						// query comes from getQueueTableName, not from the caller.
						returnMap.put (queueName, queueSize);
					}
				}
				catch (SQLException e)
				{
					log.log (1000, "Failed to get total queue size", e);
					if (translator != null)
					{
						throw translator.translateException (e, "Failed to get total queue size " + StringUtils.toString (stmt));
					}
					throw new DatabaseException ("FailedToInsert", "Failed to get total queue size ", e);
				}
				finally
				{
					DatabaseUtils.safeCloseResultSet (rs);
					DatabaseUtils.safeCloseStatement (stmt);
				}
			}

		}
		finally
		{
			// The transaction is committed in finally whether or not a query failed; there is no
			// rollback branch here.
			DatabaseUtils.safeCommit (transaction);
		}
		return returnMap;
	}
	
	/**
	 * Returns the total number of (non-expired) messages on the queue for the lowest stacked
	 * client. This value represents the total scan depth on the queue, or the lowest
	 * number of messages that must be read before the queue is empty
	 * 
	 * @param queueName
	 * @return The total (non-expired) number of messages in the queue
	 * @throws DatabaseException if a database error occurs
	 */
	@Override
	public int getQueueSize (String queueName) throws DatabaseException
	{
		// Passing a null client makes getPendingItemCount measure from the lowest pointer across
		// all clients of the queue.
		return getPendingItemCount (queueName, null);
	}	

	/**
	 * Returns the total number of (non-expired) messages on the queue for the lowest stacked
	 * client. This value represents the total scan depth on the queue, or the lowest
	 * number of messages that must be read before the queue is empty
	 * 
	 * @param queueName
	 * @return The total (non-expired) number of messages in the queue
	 * @throws DatabaseException if a database error occurs
	 */
	@Override
	public int getPendingItemCount(String queueName) throws DatabaseException
	{
		return getPendingItemCount(queueName, null);
	}
	
	/**
	 * Returns the total number of (non-expired) messages on the queue for the lowest stacked
	 * client. This value represents the total scan depth on the queue, or the lowest
	 * number of messages that must be read before the queue is empty
	 * 
	 * @param queueName
	 * @param clientId
	 * @return The total (non-expired) number of messages in the queue
	 * @throws DatabaseException if a database error occurs
	 */
	@Override
	public int getPendingItemCount(String queueName, String clientId) throws DatabaseException
	{
		// Runs two queries in one transaction. The first finds a starting sequence id: the lowest
		// Last_Acked across the queue's pointers, or the given client's own Last_Acked. The second
		// counts message rows after it that have not expired. Example: pointers at 5 and 9 give 5;
		// rows 1 to 12 with row 7 expired leave rows 6 and 8 to 12, so the result is 6.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		PreparedStatement stmt = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			ISelectQuery selectQuery = new SelectQuery (translator, LockType.READ_LOCK);
			// An empty or null clientId selects Min over all pointer rows; otherwise the row is
			// also filtered on Client_Id, bound at position 2.
			if (StringUtils.isEmpty (clientId))
				selectQuery.addColumn ("Min(Last_Acked) as Lowest");
			else
				selectQuery.addColumn ("Last_Acked as Lowest");
			selectQuery.setTableName (getQueuePointerTableName (queueName));
			selectQuery.addFilterColumn ("Queue_Name");
			if (!StringUtils.isEmpty (clientId))
				selectQuery.addFilterColumn ("Client_Id");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			if (!StringUtils.isEmpty (clientId))
				translator.bindVariable (stmt, 2, clientId, DataType.STRING);
			// With no pointer row, or a null minimum, the start stays 0, so every unexpired
			// message of the queue is counted.
			long lastProcessed = 0;
			ResultSet rs = stmt.executeQuery ();
			if (rs.next ())
			{
				Long value = (Long) translator.retrieveVariable (rs, new PropertyMapping ("Lowest", DataType.LONG));
				if (value != null)
				{
					lastProcessed = value;
				}
			}
			// The first statement is closed here because the variable is reused; the finally block
			// closes only the statement held last.
			rs.close ();
			stmt.close ();
			selectQuery = new SelectQuery (translator, LockType.READ_LOCK);
			selectQuery.setTableName (getQueueTableName (queueName));
			selectQuery.addColumn ("COUNT(Id) as QueueSize");
			// Bind positions follow the order the filters are added: Sequence_Id is 1, Queue_Name
			// is 2, and the expiry time, when present, is 3.
			selectQuery.addFilter (new ConfiguredFilterClause ("Sequence_Id", ComparisonOperators.GREATER_THAN, DataType.LONG));
			selectQuery.addFilter (new ConfiguredFilterClause ("Queue_Name", ComparisonOperators.EQUALS, DataType.STRING));
			if (managesExpiry ())
			{
				// Expiry_Time is compared against the current time in milliseconds, so only rows
				// whose expiry lies in the future are counted.
				selectQuery.addFilter (new ConfiguredFilterClause ("Expiry_Time",
					ComparisonOperators.GREATER_THAN, DataType.LONG));
			}
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			int colNum = 1;
			translator.bindVariable (stmt, colNum++, lastProcessed, DataType.LONG);
			translator.bindVariable (stmt, colNum++, queueName, DataType.STRING);
			if (managesExpiry ())
			{
				translator.bindVariable (stmt, colNum++, System.currentTimeMillis (), DataType.LONG);
			}
			rs = stmt.executeQuery ();
			int count = 0;
			if (rs.next ())
			{
				// The count is read through an INTEGER mapping and unboxed, so the result is
				// limited to int range.
				count = ((Integer)translator.retrieveVariable (rs, new PropertyMapping ("QueueSize", DataType.INTEGER))).intValue ();
			}
			return count;
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to insert into queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to insert into queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		finally
		{
			// The statement is closed by hand here instead of through DatabaseUtils; a failure
			// while closing is ignored so that the commit or rollback still runs.
			if (stmt != null)
			{
				try
				{
					stmt.close ();
				}
				catch (SQLException e)
				{
					// OK
				}
			}
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	/**
	 * Returns the total number of (non-expired) messages on the queue for the lowest stacked
	 * client. This value represents the total scan depth on the queue, or the lowest
	 * number of messages that must be read before the queue is empty
	 *
	 * @param queueNames the queue names to return the counts for
	 * @return The total (non-expired) number of messages in the queue
	 * @throws DatabaseException if a database error occurs
	 */
	@Override
	public Map<String, Integer> getPendingItemCounts(List<String> queueNames) throws DatabaseException
	{
		// Gets the counts for many queues with one query per table pair. The query joins the
		// message rows to each queue's minimum Last_Acked and counts, per queue, the rows with a
		// higher Sequence_ID. Unlike getPendingItemCount, a queue with no pointer rows drops out
		// of the inner join and keeps its seeded 0 instead of counting all of its messages.
		Map<QueueInfo, List<String>> groups = findQueueGroups(queueNames);
		Map<String, Integer> returnMap = new HashMap<> ();
		for (String queueName : queueNames)
		{
			returnMap.put (queueName, 0);
		}
		
		Set<QueueInfo> queueInfos = groups.keySet ();
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = null;
		try
		{
			transaction = session.beginTransaction ();
			for (QueueInfo queueInfo : queueInfos)
			{
				PreparedStatement stmt = null;
				IQueryTranslator translator = null;
				ResultSet rs = null;
				try
				{
					translator = session.getQueryTranslator ();
					StringBuilder query = new StringBuilder ();
						// The inner select computes MIN(Last_Acked) per Queue_Name from the
						// pointer table. Example: pointers 4 and 10 for queue A mean only rows of
						// A with Sequence_ID above 4 are counted.
						query.append ( "SELECT MQ.Queue_Name as QueueName,\n" +
							"       COUNT(ID) as QueueSize\n" +
							"FROM ");
						query.append (queueInfo.queueTableName).append (" MQ\n");
						query.append ( "         INNER JOIN\n" +
							"     (select Queue_Name, MIN(Last_Acked) AS MIN FROM ");
						query.append (queueInfo.queuePtrTableName);
						query.append ( " GROUP BY Queue_Name) QPTR\n" +
							"     ON mq.Queue_Name = QPTR.Queue_Name\n" +
							"         AND mq.Sequence_ID > QPTR.MIN\n");
						// When expiry is managed, the single bind variable is the current time,
						// compared against Expiry_Time; without it, the query has no parameters.
						if (managesExpiry ())
							query.append ("WHERE MQ.Expiry_Time > ?\n");
						query.append ("GROUP BY MQ.Queue_Name");
						
					WrappedDBConnection connection = (WrappedDBConnection)session.getConnection ();
					stmt = connection.prepareStatement (query.toString (), true);
					
					if (managesExpiry ())
					{
						translator.bindVariable (stmt, 1, System.currentTimeMillis (), DataType.LONG);
					}
					
					rs = stmt.executeQuery ();
					while (rs.next ())
					{
						String queueName = (String) translator.retrieveVariable (rs, new PropertyMapping ("QueueName", DataType.STRING));
						// Queues with pointers but no rows past the minimum produce no result row,
						// so they also keep their seeded 0.
						Integer queueSize = (Integer) translator.retrieveVariable (rs, new PropertyMapping ("QueueSize", DataType.INTEGER));
						returnMap.put (queueName, queueSize);
					}
				}
				catch (SQLException e)
				{
					log.log (1000, "Failed to get pending item count ", e);
					if (translator != null)
					{
						throw translator.translateException (e, "Failed to get pending item count " + StringUtils.toString (stmt));
					}
					throw new DatabaseException ("FailedToInsert", "Failed to get pending item count ", e);
				}
				finally
				{
					DatabaseUtils.safeCloseResultSet (rs);
					DatabaseUtils.safeCloseStatement (stmt);
				}
			}
			
		}
		finally
		{
			// As in getTotalQueueSizes, the transaction is committed in finally even after a
			// failed query.
			DatabaseUtils.safeCommit (transaction);
		}
		return returnMap;
	}

	/**
	 * Builds one QueueInfo per name from the two table-name methods and buckets names under equal
	 * QueueInfo keys. A duplicate name is added to its bucket twice. The callers iterate only the
	 * key set.
	 */
	private Map<QueueInfo, List<String>> findQueueGroups (List<String> queueNames)
	{
		Map<QueueInfo, List<String>> groups = new HashMap<>();
		for (String queueName : queueNames)
		{
			QueueInfo queueInfo = new QueueInfo (getQueueTableName (queueName), getQueuePointerTableName (queueName));
			if (!groups.containsKey (queueInfo))
			{
				groups.put (queueInfo, new ArrayList<>());
			}
			groups.get (queueInfo).add (queueName);
		}
		return groups;
	}

	/**
	 * Returns true here. An override returning false removes the Expiry_Time filter and its bind
	 * variable from both pending-count methods.
	 */
	protected boolean managesExpiry ()
	{
		return true;
	}

	/**
	 * Reads the next batch of messages from the specified queue.
	 * 
	 * @param clientId
	 * @param queueName
	 * @param batchSize
	 * @param acknowledge
	 * @return A list of elements
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public List<M> read (String clientId, String queueName, int batchSize, boolean acknowledge) throws DatabaseException
	{
		// A plain read takes READ_LOCK on the client's pointer row.
		return read (clientId, queueName, batchSize, acknowledge, LockType.READ_LOCK);
	}
	
	/**
	 * Reads the next batch of messages from the specified queue and takes
	 * an exclusive lock on the row, so that other clients cannot read until the
	 * first client has released the lock.
	 * 
	 * @param clientId
	 * @param queueName
	 * @param batchSize
	 * @param acknowledge
	 * @return A list of elements
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public List<M> readExclusive (String clientId, String queueName, int batchSize,
		boolean acknowledge) throws DatabaseException
	{
		// The lock type is applied only to the pointer select in doGetLastAcked, not to the
		// message rows.
		return read (clientId, queueName, batchSize, acknowledge, LockType.EXCLUSIVE_LOCK);
	}	

	/**
	 * Loads the client's pointer, subscribing the client if it has none. Returns early if the
	 * empty-list cache says the queue is already read to that point. Otherwise selects up to
	 * batchSize rows past the pointer in Sequence_Id order. Example: pointer 10, batchSize 3, rows
	 * at 11, 12 and 15 return three messages, and with acknowledge the pointer moves to 15.
	 */
	private List<M> read (String clientId, String queueName, int batchSize,
		boolean acknowledge, LockType lockType) throws DatabaseException
	{
		List<M> elements = new ArrayList<M> ();
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		long lastProcessed = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			// doGetLastAcked returns -1 when the client has no pointer row; internalSubscribe then
			// inserts one at the queue's current highest sequence id, so a new client starts after
			// every existing message.
			lastProcessed = doGetLastAcked (clientId, queueName, lockType);
			if (lastProcessed == -1)
				lastProcessed = internalSubscribe (clientId, queueName);
			// Guards against the sentinel surviving the subscribe, which would leave no pointer to
			// read from.
			if (lastProcessed == -1)
				throw new DatabaseException ("FailedToLoad",
					"Could not load pointer from table:" + getQueuePointerTableName (queueName));
			Long latestMessageId = (Long)CacheManager.getCacheEntity (EMPTY_LIST_CACHE, queueName);
			// The cached value is the pointer at which some client last found nothing more.
			// Example: client A reaches 20 with no more rows, so the cache holds 20; client B at
			// 20 then returns empty here without a query, while client C at 15 goes on to query.
			if (latestMessageId != null && latestMessageId.longValue () == lastProcessed)
			{
				if (log.isDebugEnabled ())
				{
					log.log (300, "Client " + clientId + " is already at the latest message (" + lastProcessed + ") for queue " + queueName);
				}
				
				return elements;
			}

			// The queue name is embedded as quoted text while the pointer is bound as parameter 1.
			// The read does not filter on Expiry_Time.
			String selectSql = "SELECT Id, Sequence_Id, Data FROM " + getQueueTableName (queueName) + " WHERE Queue_Name=" + translator.quoteText (queueName) + " AND Sequence_Id > ? ORDER BY Sequence_Id";
			// batchSize goes to the translator's limit rewrite. When the translator reports the
			// limit as bound, the limit value is bound as parameter 2, after the pointer.
			selectSql = translator.getLimitSQL (selectSql, 0, batchSize, null);
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectSql, true);
			translator.bindVariable (stmt, 1, lastProcessed, DataType.LONG);
			if (translator.isLimitBound ())
			{
				int limit = translator.getLimitValue (0, batchSize);
				translator.bindVariable (stmt, 2, limit, DataType.INTEGER);
			}

			rs = stmt.executeQuery ();
			while (rs.next ())
			{
				long messageId = ((Long) translator.retrieveVariable (rs, new PropertyMapping ("Id", DataType.LONG))).longValue ();
				long sequenceId = ((Long) translator.retrieveVariable (rs, new PropertyMapping ("Sequence_Id", DataType.LONG))).longValue ();
				byte [] bytes = (byte []) translator.retrieveVariable (rs, new PropertyMapping ("Data", DataType.BLOB));
				M message = (M) new MessageDeserializer ().parseBytes (bytes);
				// Rows arrive in ascending Sequence_Id order, so after the loop this holds the
				// highest sequence id in the batch, which becomes the new pointer on acknowledge.
				lastProcessed = sequenceId;
				// The database Id, not the sequence id, becomes the message id; acknowledge later
				// takes this Id.
				message.setMessageId (messageId);
				if (! acknowledge)
				{
					// Only unacknowledged reads cache the sequence id, because only they leave a
					// later acknowledge(messageId) call to be served.
					cacheSequenceNumber (queueName, messageId, sequenceId);
				}
				elements.add (message);
			}
			// Rows were found, so the pointer has moved past the cached empty mark, if it was
			// acknowledged, and the mark is removed for every client of the queue.
			if (elements.size () > 0)
			{
				if (acknowledge)
					internalAcknowledge (clientId, queueName, lastProcessed);
				CacheManager.removeCacheEntity (EMPTY_LIST_CACHE, queueName);
			}
			else
			{
				if (log.isDebugEnabled ())
				{
					log.log (300, "No more messages after (" + lastProcessed + ") for " + clientId + " for queue " + queueName);
				}
				
				// Stores the pointer at which the queue was found empty, for the early return
				// above.
				CacheManager.putCacheEntity (EMPTY_LIST_CACHE, queueName, new Long (lastProcessed));
			}
			rs.close ();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to read from queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		catch (Exception e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			DatabaseUtils.safeCloseResultSet (rs);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
		return elements;
	}

	/**
	 * Notifies the queue that message has been consumed. The queue removes the item from
	 * the pending item list.
	 *
	 * @param clientId
	 * @param queueName
	 * @param messageId
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override	
	public void acknowledge (String clientId, String queueName, long messageId) throws DatabaseException
	{
		// Resolves the message Id to its sequence id, from the cache filled by non-acknowledging
		// reads or else by querying the queue table. It then overwrites the client's Last_Acked
		// with that value. Because the pointer is set, not raised, acknowledging message 12 after
		// 15 moves the pointer back to 12.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		IQueryTranslator translator = session.getQueryTranslator ();
		boolean success = true;
		PreparedStatement stmt = null;
		Statement selectStmt = null;
		ResultSet rs = null;
		try
		{
			Long sequenceNumber = getCachedSequenceNumber (queueName, messageId);
			if (sequenceNumber == null)
			{
				// The message id is a long, so it is concatenated into the SQL as a number rather
				// than bound.
				String selectSql = "SELECT Sequence_Id FROM " + getQueueTableName (queueName) + " WHERE Id = " + messageId;
				selectStmt = ((WrappedDBConnection)session.getConnection ()).createStatement ();
				rs = selectStmt.executeQuery (selectSql);
				if (rs.next ())
				{
					sequenceNumber = (Long) translator.retrieveVariable (rs, new PropertyMapping ("Sequence_Id", DataType.LONG));
				}
			}
			// Neither the cache nor the table knew the id, for example after the row was purged,
			// so the acknowledgement fails and the transaction rolls back.
			if (sequenceNumber == null)
			{
				throw new DatabaseException ("FailedToUpdate", "Failed to acknowledge message in queue " +
					queueName);
			}
			internalAcknowledge (clientId, queueName, sequenceNumber);
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (Exception e)
		{
			success = false;
			log.log (1000, "Failed to acknowledge message in queue " + queueName, e);
			throw new DatabaseException ("FailedToUpdate", "Failed to acknowledge message in queue " +
				queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (selectStmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	/**
	 * Notifies the queue that the message with the specified sequence number has been consumed.
	 * The queue removes the item from the pending item list.
	 *
	 * @param clientId
	 * @param queueName
	 * @param sequenceNumber
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public void acknowledgeSequenceNumber (String clientId, String queueName, long sequenceNumber) throws DatabaseException
	{
		// Skips the Id-to-sequence lookup; the caller supplies the sequence id to store as
		// Last_Acked directly.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		try
		{
			internalAcknowledge (clientId, queueName, sequenceNumber);
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (Exception e)
		{
			success = false;
			throw new DatabaseException ("FailedToUpdate", "Failed to acknowledge message in queue " + queueName, e);
		}
		finally
		{
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}
	
	/**
	 * Notifies the queue that the message with the specified sequence number has been consumed.
	 * The queue removes the item from the pending item list.
	 * 
	 * @param clientId
	 * @param queueName
	 * @param sequenceNumber
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	protected void internalAcknowledge (String clientId, String queueName, long sequenceNumber) throws DatabaseException
	{
		// Issues UPDATE pointer-table SET Last_Acked WHERE Queue_Name and Client_Id. Bind
		// positions follow the order of the set column and then the filters. The update count is
		// not checked, so a client without a pointer row is left without one and no error is
		// raised.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		IQueryTranslator translator = session.getQueryTranslator ();
		boolean success = true;
		PreparedStatement stmt = null;
		try
		{
			IUpdateQuery updateQuery = new UpdateQuery (translator, LockType.UPDATE_LOCK);
			updateQuery.setTableName (getQueuePointerTableName (queueName));
			updateQuery.addColumn ("Last_Acked");
			updateQuery.addFilterColumn ("Queue_Name");
			updateQuery.addFilterColumn ("Client_Id");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (updateQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, sequenceNumber, DataType.LONG);
			translator.bindVariable (stmt, 2, queueName, DataType.STRING);
			translator.bindVariable (stmt, 3, clientId, DataType.STRING);
			stmt.execute ();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (Exception e)
		{
			success = false;
			log.log (1000, "Failed to acknowledge message in queue " + queueName, e);
			throw new DatabaseException ("FailedToUpdate", "Failed to acknowledge message in queue " +
				queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	/**
	 * Reads the queue's Next_Message_Id from ActiveQueues with INSERT_LOCK_TYPE, returning null
	 * when the queue has no row. It opens no transaction of its own, so it runs inside the
	 * transaction begun by write.
	 */
	protected Long getNextMessageId (String queueName) throws DatabaseException
	{
		IQueryTranslator translator = null;
		ResultSet rs = null;
		PreparedStatement selectQueueStmt = null;
		try
		{
			IDataAccessSession session = DataAccessContext.getCurrentSession ();
			translator = session.getQueryTranslator ();

			ISelectQuery selectQuery = new SelectQuery (translator, INSERT_LOCK_TYPE);
			selectQuery.setTableName ("ActiveQueues");
			selectQuery.addColumn ("Next_Message_Id");
			selectQuery.addFilter (new ConfiguredFilterClause ("Queue_Name", ComparisonOperators.EQUALS, DataType.STRING));
			String selectSql = selectQuery.getSQL ();
			selectQueueStmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectSql, true);

			translator.bindVariable (selectQueueStmt, 1, queueName, DataType.STRING);
			rs = selectQueueStmt.executeQuery ();
			if (!rs.next ())
			{
				return null;
			}
			return (Long) translator.retrieveVariable (rs, DataType.LONG, "Next_Message_Id");
		}
		catch (SQLException ex)
		{
			if (translator != null)
			{
				throw translator.translateException (ex, "Failed to retrieve next message number for queue " + queueName);
			}
			throw new DatabaseException ("ConfigurationError", "Failed to retrieve next message number for queue " +
				queueName, ex);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (selectQueueStmt);
		}
	}

	/**
	 * Stores the sequence counter after write has used the id. A non-null id means the row exists,
	 * and it is updated to id + 1; for example, 7 was used, so 8 is stored. A null id means write
	 * used 1 for the first message, so a new ActiveQueues row is inserted with 2.
	 */
	protected void recordNextMessageId (String queueName, Long currentMessageId) throws DatabaseException
	{
		IQueryTranslator translator = null;
		PreparedStatement stmt = null;
		try
		{
			IDataAccessSession session = DataAccessContext.getCurrentSession ();
			translator = session.getQueryTranslator ();
			if (currentMessageId != null)
			{
				String updateSql = "UPDATE ActiveQueues SET Next_Message_Id = ?, Timestamp=?, Last_Updated=?, Queue_Server_Name=? WHERE Queue_Name=?";
				stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (updateSql, true);
				int idx = 1;
				translator.bindVariable (stmt, idx++, currentMessageId + 1, DataType.LONG);
				translator.bindVariable (stmt, idx++, System.currentTimeMillis (), DataType.LONG);
				translator.bindVariable (stmt, idx++, new Date (), DataType.DATE);
				translator.bindVariable (stmt, idx++, getServerQName ().toString (), DataType.STRING);
				translator.bindVariable (stmt, idx++, queueName, DataType.STRING);
				stmt.execute ();
			}
			else
			{
				IInsertQuery insertQueueQuery = new InsertQuery (translator);
				insertQueueQuery.setTableName ("ActiveQueues");
				insertQueueQuery.addColumn ("ID");
				insertQueueQuery.addColumn ("Entity_Name");
				insertQueueQuery.addColumn ("Queue_Name");
				insertQueueQuery.addColumn ("Next_Message_Id");
				insertQueueQuery.addColumn ("Timestamp");
				insertQueueQuery.addColumn ("Last_Updated");
				insertQueueQuery.addColumn ("Queue_Server_Name");
				stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (insertQueueQuery.getSQL (), true);
				int idx = 1;
				// The row's ID column is filled from StringUtils.getVMID; Next_Message_Id starts
				// at 2 because sequence id 1 has just been written.
				translator.bindVariable (stmt, idx++, StringUtils.getVMID (), DataType.STRING);
				translator.bindVariable (stmt, idx++, ActiveQueue.ENTITY_QNAME.toString (), DataType.STRING);
				translator.bindVariable (stmt, idx++, queueName, DataType.STRING);
				translator.bindVariable (stmt, idx++, 2, DataType.LONG);
				translator.bindVariable (stmt, idx++, System.currentTimeMillis (), DataType.LONG);
				translator.bindVariable (stmt, idx++, DateUtils.getNow (), DataType.DATE);
				translator.bindVariable (stmt, idx++, getServerQName ().toString (), DataType.STRING);
				stmt.execute ();
			}
		}
		catch (SQLException ex)
		{
			if (translator != null)
			{
				throw translator.translateException (ex, "Failed to retrieve next message number for queue " + queueName);
			}
			throw new DatabaseException ("ConfigurationError", "Failed to retrieve next message number for queue " +
				queueName, ex);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
		}
	}

	/**
	 * Writes the specified message to the queue.
	 * 
	 * @param queueName
	 * @param message
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public void write (String queueName, M message) throws DatabaseException
	{
		// validateVersion runs before any transaction is begun. The sequence lookup, the insert
		// and the counter update then share one transaction, so a failure in any of them rolls
		// back the message row together with the counter change.
		validateVersion ();
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		PreparedStatement insertStmt = null;
		ResultSet rs = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			Long nextMessageId = getNextMessageId (queueName);
			IInsertQuery insertQuery = new InsertQuery (translator);
			insertQuery.setTableName (getQueueTableName (queueName));
			// Id is an identity column generated by the database, so it takes no bind position and
			// Timestamp is parameter 1.
			insertQuery.addIdentityColumn ("Id");
			insertQuery.addColumn ("Timestamp");
			insertQuery.addColumn ("Queue_Name");
			insertQuery.addColumn ("Sequence_Id");
			insertQuery.addColumn ("Expiry_Time");
			insertQuery.addColumn ("Data");
			insertQuery.addColumn ("Correlation_Id");
			insertStmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (insertQuery.getSQL (), true);
			translator.bindVariable (insertStmt, 1, System.currentTimeMillis (), DataType.LONG);
			translator.bindVariable (insertStmt, 2, queueName, DataType.STRING);
			// With no ActiveQueues row yet, the message gets sequence id 1, matching the 2 that
			// recordNextMessageId then stores.
			translator.bindVariable (insertStmt, 3, nextMessageId != null ? nextMessageId.longValue () : 1L, DataType.LONG);
			translator.bindVariable (insertStmt, 4, message.getExpiryTime (), DataType.LONG);
			translator.bindVariable (insertStmt, 5, new MessageSerializer ().getBytes (message), DataType.BLOB);
			translator.bindVariable (insertStmt, 6, message.getCorrelationId (), DataType.STRING);
			insertStmt.execute ();
			// Runs after the insert so that the counter is only moved past an id that was actually
			// written.
			recordNextMessageId (queueName, nextMessageId);
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to insert into queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to insert into queue " + queueName);
			}
			throw new DatabaseException ("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		catch (IOException e)
		{
			success = false;
			log.log (1000, "Failed to insert into queue " + queueName, e);
			throw new DatabaseException ("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (insertStmt);

			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	@Override
	public void subscribe (String clientId, String queueName) throws DatabaseException
	{
		// Only a client without a pointer row gets one, so subscribing again keeps the client's
		// existing position.
		if (getLastAcked (clientId, queueName) == -1L)
		{
			internalSubscribe (clientId, queueName);
		}
	}

	@Override
	public void unsubscribe (String clientId, String queueName) throws DatabaseException
	{
		// A later read by this client finds no pointer and subscribes again at the current highest
		// sequence id, so messages written in between are skipped.
		internalUnsubscribe (clientId, queueName);  // Delete row from pointer table to signify I am unsubscribing
	}

	/**
	 * Returns true if the specified queue has been created in the message store.
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public boolean checkQueue (String queueName) throws DatabaseException
	{
		// Runs the translator's table-check SQL for the queue's table and reports whether it
		// returned any row. The queue name only selects the table, so with shared tables every
		// queue gives the same answer.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		Statement stmt = null;
		ResultSet rs = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			ICheckTableQuery checkQuery = new CheckTableQuery (translator);

			checkQuery.setTableName (getQueueTableName (queueName));
			stmt = ((WrappedDBConnection)session.getConnection ()).createStatement ();
			rs = stmt.executeQuery (checkQuery.getSQL ());
			if (!rs.next ())
			{
				return false;
			}
			return true;
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to check queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to check queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToDelete", "Failed to check queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	/**
	 * Clears all items on the specified queue.
	 * 
	 * @param queueName
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public void clearQueue (String queueName) throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		PreparedStatement stmt = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			// Every queue shares the table, so only this queue's rows are deleted.
			IDeleteQuery deleteQuery = new DeleteQuery (translator);

			// Pointer rows and the ActiveQueues counter are left in place, so clients keep their
			// Last_Acked and later messages get higher sequence ids than before.
			deleteQuery.setTableName (getQueueTableName (queueName));
			deleteQuery.addFilterColumn ("Queue_Name");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (deleteQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			stmt.execute ();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to clear queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to clear queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToDelete", "Failed to clear queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	/**
	 * No longer supported; queue tables are created using entity mappings.
	 * Always throws a configuration error.
	 * 
	 * @param queueName
	 *          the name of the queue
	 * @throws DatabaseException
	 * @deprecated
	 */
	@Override
	@Deprecated
	public void createQueue (String queueName) throws DatabaseException
	{
		throw new DatabaseException ("ConfigurationError", "Queue tables are now created using entity mappings as standard.");
	}

	/**
	 * Deletes the specified queue. Deletes the queue's rows from the tables used to store the
	 * queue and its pointers. Any waiting messages on the queue are lost.
	 * 
	 * @param queueName
	 * @throws DatabaseException
	 *           if a database error occurs
	 */
	@Override
	public void deleteQueue (String queueName) throws DatabaseException
	{
		// Both tables are cleared of the queue in order, and the pointers only if the messages
		// were deleted. With the default table names, every queue shares these tables.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		// The ActiveQueues row is not removed, so a later write to the same queue name continues
		// from the stored Next_Message_Id.
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		PreparedStatement stmt = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			IDeleteQuery deleteQuery = new DeleteQuery (translator);
			deleteQuery.setTableName (getQueueTableName (queueName));
			deleteQuery.addFilterColumn ("Queue_Name");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (deleteQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			stmt.execute ();
			// The first statement is closed before the variable is reused; the finally block
			// closes only the second.
			stmt.close ();
			deleteQuery = new DeleteQuery (translator);
			deleteQuery.setTableName (getQueuePointerTableName (queueName));
			deleteQuery.addFilterColumn ("Queue_Name");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (deleteQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			stmt.execute ();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to drop queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to drop queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToDelete", "Failed to drop queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	@Override
	public Date getLastRead (String queueName, String [] clients) throws DatabaseException
	{
		// Takes the lowest Last_Acked among the given clients and returns the written date of the
		// message at that sequence id. A client without a pointer contributes -1, which no row
		// matches, so the result is the beginning of time. An empty client array leaves
		// Long.MAX_VALUE and also returns the beginning of time.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		long lastProcessed = Long.MAX_VALUE;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IQueryTranslator translator = null;
		try
		{
			// Lowest acknowledged sequence across the given clients
			for (String clientId : clients)
			{
				long lastAcked = getLastAcked (clientId, queueName);
				if (lastAcked < lastProcessed)
					lastProcessed = lastAcked;
			}
			if (lastProcessed == Long.MAX_VALUE)
			{
				return DateUtils.beginningOfTime ();
			}

			translator = session.getQueryTranslator ();
			ISelectQuery selectQuery = new SelectQuery (translator, LockType.READ_LOCK);
			// The column comes from getQueueDataWrittenDateColumn, while getQueueLastReadDate
			// reads Expiry_Time by name, so overriding one without the other changes which column
			// is read.
			selectQuery.addColumn (getQueueDataWrittenDateColumn ());
			selectQuery.setTableName (getQueueTableName (queueName));
			selectQuery.addFilterColumn ("Queue_Name");
			selectQuery.addFilterColumn ("Sequence_Id");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			translator.bindVariable (stmt, 2, lastProcessed, DataType.LONG);
			rs = stmt.executeQuery ();
			// No row means the message at the lowest pointer is gone, for example purged, or the
			// pointer is 0 or -1.
			if (rs.next ())
			{
				return getQueueLastReadDate (rs, translator);
			}
			return DateUtils.beginningOfTime ();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to read from queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		catch (Exception e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	@Override
	public Date getLastWrite (String queueName) throws DatabaseException
	{
		// Takes the MAX of the written-date column over the queue's rows. On an empty queue MAX
		// yields a null value, which getQueueLastWrittenDate turns into the beginning of time.
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			ISelectQuery selectQuery = new SelectQuery (translator, LockType.READ_LOCK);
			selectQuery.addColumn ("MAX("+getQueueDataWrittenDateColumn ()+") as LastWrite");
			selectQuery.setTableName (getQueueTableName (queueName));
			selectQuery.addFilterColumn ("Queue_Name");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			rs = stmt.executeQuery ();
			if (rs.next ())
			{
				return getQueueLastWrittenDate (rs, translator);
			}
			return DateUtils.beginningOfTime ();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to read from queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		catch (Exception e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}

	/**
	 * Returns a list of all messages in the main message store
	 * 
	 * @return a list of all messages in the main message store
	 * @throws DatabaseException
	 */
	@Override
	public List<IKeyedListElement> listAll (IListCriteria criteria) throws DatabaseException
	{
		// The column names are handed to the inherited list call with the method name and the
		// caller's criteria.
		List<String> dataColumns = Arrays.asList("messageId", "destination", "expiryTime");
		return list(LIST_ALL_METHOD, criteria, dataColumns);
	}
	
	@Override
	public List<IKeyedListElement> listMessages (IListCriteria criteria) throws DatabaseException
	{
		List<String> dataColumns = Arrays.asList ("messageId", "destination", "expiryTime");
		return list (LIST_MESSAGES_METHOD, criteria, dataColumns);
	}
	
	/**
	 * Returns a list of all messages on all queues
	 * 
	 * @param criteria
	 * @return a list of all messages on all queues
	 * @throws DatabaseException
	 */
	public List<IKeyedListElement> listQueueMessages (IListCriteria criteria) throws DatabaseException
	{
		// Not marked @Override, unlike the other list methods; it returns the widest column set,
		// including timestamp and sequence id.
		List<String> dataColumns = Arrays.asList("timestamp", "messageId", "correlationId", "destination", "sequenceId", "expiryTime");
		return list(LIST_QUEUE_MESSAGES_METHOD, criteria, dataColumns);
	}
	
	/**
	 * Returns a list of messages with the specified correlation id
	 * 
	 * @return a list of messages with the specified correlation ids
	 * @throws DatabaseException
	 */
	@Override
	public List<IKeyedListElement> listWithCorrelationId (IListCriteria criteria) throws DatabaseException
	{
		List<String> dataColumns = Arrays.asList("messageId", "destination", "expiryTime", "correlationId");
		return list(LIST_WITH_CORRELATION_ID_METHOD, criteria, dataColumns);
	}
	
	/**
	 * Returns the list metadata for the specified list method
	 */
	@Override
	public IListMetaData getListMetaData (String listName) throws DatabaseException
	{
		// Metadata is looked up by this server's QName, so setServerQName changes which
		// definitions are found.
		IListMetaData lmd = ServerDefinitionRegister.getInstance ().getListMetaData (
			getServerQName (), listName);
		if (lmd != null)
		{
			return lmd;
		}
		throw new DatabaseException ("UnknownListMethod", "The specified list method is unknown.", listName);
	}

	/**
	 * Get a message rather than just meta data
	 *
	 * @param queueName
	 * @param messageId
	 * @return
	 * @throws DatabaseException
	 */
	@Override
	public IMessage getMessage (String queueName, String messageId) throws DatabaseException
	{
		// Finds the row by its Id in MessageQueue and deserializes its Data; returns null when no
		// row matches. It uses the current session if one is open, otherwise opens one and closes
		// it in finally. The transaction is committed on both success and failure.
		IDataAccessSession session = null;
		IDBConnection connection = null;
		IDataAccessTransaction transaction = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean openedSession = false;
		try
		{
			if (DataAccessContext.isSessionOpen ())
				session = DataAccessContext.getCurrentSession ();
			else
			{
				session = DataAccessContext.openSession ();
				openedSession = true;
			}
			transaction = session.beginTransaction ();
			connection = session.getConnection ();
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement ("Select Data from MessageQueue where id = ?", true);
			// The id arrives as a string and is bound as STRING against the Id column.
			connection.getQueryTranslator ().bindVariable (stmt, 1, messageId, DataType.STRING);
			rs = stmt.executeQuery ();
			if (! rs.next ())
			{
				return null;
			}
			byte [] data = (byte []) connection.getQueryTranslator ().retrieveVariable (rs, new PropertyMapping ("Data", DataType.BLOB));
			return new MessageDeserializer ().parseBytes (data);
		}
		catch (SQLException e)
		{
			throw connection.getQueryTranslator ().translateException (e);
		}
		catch (IOException e)
		{
			throw new DatabaseException ("ConfigurationError", "Failed to retrieve message", e);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (stmt);
			DatabaseUtils.safeCommit (transaction);
			if (openedSession)
				DatabaseUtils.safeClose (session);
		}
	}
	
	/**
	 * Inserts a pointer row for the client at the queue's current highest Sequence_Id and returns
	 * that value. Example: rows 3 to 8 give a pointer of 8. An empty queue gives 0, so its first
	 * message, with sequence id 1 or higher, is readable.
	 */
	protected long internalSubscribe (String clientId, String queueName) throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		long lastProcessed = 0;
		PreparedStatement stmt = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();
			ISelectQuery selectQuery = new SelectQuery (translator, LockType.READ_LOCK);
			selectQuery.addColumn ("MAX(Sequence_Id) as LatestMessage");
			selectQuery.setTableName (getQueueTableName (queueName));
			selectQuery.addFilterColumn ("Queue_Name");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			ResultSet rs = stmt.executeQuery ();
			if (rs.next ())
			{
				Long value = (Long) translator.retrieveVariable (rs, new PropertyMapping ("LatestMessage", DataType.LONG));
				if (value != null)
				{
					lastProcessed = value;
				}
			}
			rs.close ();
			stmt.close ();
			stmt = null;

			InsertQuery insertQuery = new InsertQuery (session.getQueryTranslator ());
			insertQuery.setTableName (getQueuePointerTableName (queueName));
			// The insert values are embedded as SQL literals, with quoteText applied to the names,
			// so this statement binds no parameters.
			insertQuery.addColumn ("Queue_Name", translator.quoteText (queueName));
			insertQuery.addColumn ("Client_Id", translator.quoteText (clientId));
			insertQuery.addColumn ("Last_Acked", String.valueOf (lastProcessed));
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (insertQuery.getSQL (), true);
			stmt.execute ();
			stmt.close ();
			stmt = null;
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to insert into queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to insert into queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
		return lastProcessed;
	}
	
	protected void internalUnsubscribe (String clientId, String queueName)
		throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		PreparedStatement stmt = null;
		IQueryTranslator translator = null;
		try
		{
			// Delete the pointer
			translator = session.getQueryTranslator ();
			// Deletes only this client's pointer row for the queue; if none exists, nothing
			// changes and no error is raised.
			IDeleteQuery deleteQuery = new DeleteQuery (translator);
			deleteQuery.setTableName (getQueuePointerTableName (queueName));
			deleteQuery.addFilterColumn ("Queue_Name");
			deleteQuery.addFilterColumn ("Client_Id");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (deleteQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			translator.bindVariable (stmt, 2, clientId, DataType.STRING);

			stmt.execute ();
			stmt.close ();
			stmt = null;

		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to insert into queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to insert into queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}
	
	protected Date getQueueLastReadDate (ResultSet rs, IQueryTranslator translator)
																						throws SQLException, DatabaseException
	{
		// Capture the last expiry time - take away 7 days - should be the same as the produced time.
		Long value = (Long) translator.retrieveVariable (rs, new PropertyMapping ("Expiry_Time", DataType.LONG));
		// Treats Expiry_Time as seven days after production: 86400 × 1000 × 7 = 604,800,000 ms,
		// which still fits in an int. For example, an expiry of 1,000,000,000,000 gives
		// 999,395,200,000.
		if (value != null)
		{
			value -= 86400 * 1000 * 7;
			return new Date (value);
		}
		return DateUtils.beginningOfTime ();
	}

	@Override
	public long getLastAcked (String clientId, String queueName) throws DatabaseException
	{
		// Uses READ_LOCK; read passes its own lock type through doGetLastAcked instead.
		return doGetLastAcked (clientId, queueName, LockType.READ_LOCK);
	}
	
	/**
	 * Selects Last_Acked for one queue and client with the given lock type at row granularity.
	 * Returns -1 when there is no row or the value is null; read and subscribe treat -1 as "not
	 * subscribed".
	 */
	private long doGetLastAcked (String clientId, String queueName, LockType lockType)
		throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession ();
		IDataAccessTransaction transaction = session.beginTransaction ();
		boolean success = true;
		long lastProcessed = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IQueryTranslator translator = null;
		try
		{
			translator = session.getQueryTranslator ();

			ISelectQuery selectQuery = new SelectQuery (translator,
				lockType, LockGranularity.ROW_LOCK);
			selectQuery.addColumn ("Last_Acked");
			selectQuery.setTableName (getQueuePointerTableName (queueName));
			selectQuery.addFilterColumn ("Queue_Name");
			selectQuery.addFilterColumn ("Client_Id");
			stmt = ((WrappedDBConnection)session.getConnection ()).prepareStatement (selectQuery.getSQL (), true);
			translator.bindVariable (stmt, 1, queueName, DataType.STRING);
			translator.bindVariable (stmt, 2, clientId, DataType.STRING);
			rs = stmt.executeQuery ();
			if (rs.next ())
			{
				Long value = (Long)translator.retrieveVariable (rs, new PropertyMapping ("Last_Acked", DataType.LONG));
				if (value != null)
				{
					lastProcessed = value;
				}
			}
			return lastProcessed;
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			if (translator != null)
			{
				throw translator.translateException (e, "Failed to read from queue " + queueName, StringUtils.toString (stmt));
			}
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		catch (Exception e)
		{
			success = false;
			log.log (1000, "Failed to read from queue " + queueName, e);
			throw new DatabaseException ("FailedToList", "Failed to read from queue " + queueName, e);
		}
		finally
		{
			DatabaseUtils.safeCloseResultSet (rs);
			DatabaseUtils.safeCloseStatement (stmt);
			if (success)
			{
				transaction.commit ();
			}
			else
			{
				transaction.rollback ();
			}
		}
	}
	
	protected Date getQueueLastWrittenDate (ResultSet rs, IQueryTranslator translator)
		throws SQLException, DatabaseException
	{
		// Capture the last expiry time - take away 7 days - should be the same as the produced time.
		Long value = (Long) translator.retrieveVariable (rs, new PropertyMapping ("LastWrite", DataType.LONG));
		// Reads the LastWrite alias produced by getLastWrite's MAX and applies the same seven-day
		// offset as getQueueLastReadDate.
		if (value != null)
		{
			value -= 86400 * 1000 * 7;
			return new Date (value);
		}
		return DateUtils.beginningOfTime ();
	}
	
	protected String getQueueDataWrittenDateColumn ()
	{
		// Used by getLastRead's select and getLastWrite's MAX; both date readers then shift the
		// value back seven days.
		return "Expiry_Time";
	}

	/**
	 * Starts Thread to purge expired messages
	 * 
	 */
	@Override
	public void startPurgeThread (int idleSleepTime, int transactionBatch)
	{
		// The purge thread is static, so one thread serves every instance in the JVM.
		if (purgeThread == null)
		{
			// The new thread is given this instance, so it works through this server's table
			// names. A later call while a thread is held is ignored, even with different sleep and
			// batch values.
			purgeThread = new MessageStorePurgeThread (
				this, idleSleepTime, transactionBatch);
			purgeThread.start ();
		}
	}
	
	@Override
	public void stopPurgeThread ()
	{
		// The running thread is only told to stop; the reference is cleared at once, so a
		// following startPurgeThread can start a new thread before the old one ends.
		if (purgeThread != null)
			purgeThread.setRunPurging (false);
		purgeThread = null;
	}
	
	protected String getQueueTableName (String queueName)
	{
		// The queue name is ignored, so every queue shares this table and rows are told apart by
		// Queue_Name. An override that varies by name makes findQueueGroups split the batched
		// counts across tables.
		return "MessageQueue";
	}
	
	protected String getQueuePointerTableName (String queueName)
	{
		// Shared pointer table; each row is keyed by Queue_Name and Client_Id and holds that
		// client's Last_Acked sequence id.
		return "MessageQueue_Ptr";
	}
	
	protected void cacheSequenceNumber (String queueName, long messageId, long sequenceNumber)
	{
		// The sequence id is boxed into a Long, which is the type getCachedSequenceNumber casts
		// back to.
		CacheManager.putCacheEntity (SEQUENCE_ID_CACHE, queueName + "|" + messageId, sequenceNumber);
	}
	
	protected Long getCachedSequenceNumber (String queueName, long messageId)
	{
		// Returns null when the entry was never cached or has been dropped by the cache, which
		// sends acknowledge to its database lookup.
		return (Long)CacheManager.getCacheEntity (SEQUENCE_ID_CACHE, queueName + "|" + messageId);
	}

	
	protected IVersion getMinimumSupportedVersion ()
	{
		return MINIMUM_SUPPORTED_VERSION;
	}	
}
