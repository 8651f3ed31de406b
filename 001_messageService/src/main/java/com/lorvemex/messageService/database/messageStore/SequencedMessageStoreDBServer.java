/*
 * Extends the DB-backed message store with a receipts table that records, for each message and
 * subscriber, whether a receipt is outstanding or has been received. createQueue makes sure the
 * base queue exists and then creates the receipts table. recordExpectedReceipts inserts one
 * OUTSTANDING row per subscriber, and recordReceipt sets the matching rows to RECEIPTED.
 * checkQueue, createQueue and both record methods each begin a transaction on the current
 * DataAccessContext session. Each commits when its success flag stays true and rolls back
 * otherwise. getQueueReceiptsTableName returns one fixed name, so every queue shares the same
 * receipts table.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.query.CheckTableQuery;
import com.lorvemex.core.database.query.CreateTableQuery;
import com.lorvemex.core.database.query.ICheckTableQuery;
import com.lorvemex.core.database.query.ICreateTableQuery;
import com.lorvemex.core.database.query.IInsertQuery;
import com.lorvemex.core.database.query.IUpdateQuery;
import com.lorvemex.core.database.query.InsertQuery;
import com.lorvemex.core.database.query.UpdateQuery;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.ReceiptStatus;
import com.lorvemex.messageService.message.IMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Sequenced message store server using a
 * {@link com.lorvemex.core.database.IDBConnection IBDConnection} to provide
 * persistence.
 */
public class SequencedMessageStoreDBServer extends MessageStoreDBServer implements ISequencedMessageStoreServer
{
	/**
	 * the class logger
	 */
	private static Logger log = Logger.getLogger(SequencedMessageStoreDBServer.class.getName());

	/**
	 * @param queueName
	 * @throws DatabaseException
	 * @see com.lorvemex.messageService.database.messageStore.MessageStoreDBServer#clearQueue(java.lang.String)
	 */
	@Override
	public void clearQueue(String queueName) throws DatabaseException
	{
		// Clearing adds no receipts-specific work and simply delegates to the base store.
		super.clearQueue(queueName);
	}

	/**
	 * @param queueName
	 * @return true if the receipts table for the queue exists
	 * @throws DatabaseException
	 * @see com.lorvemex.messageService.database.messageStore.MessageStoreDBServer#checkQueue(java.lang.String)
	 */
	@Override
	public boolean checkQueue(String queueName) throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession();

		// The transaction begins before the try so the finally block can always end it.
		IDataAccessTransaction transaction = session.beginTransaction();

		boolean success = true;

		Statement stmt = null;

		ResultSet rs = null;

		try
		{
			IQueryTranslator translator = session.getQueryTranslator();

			// The base check's boolean result is not used here. Only an exception from it affects
			// this method, and the returned value depends solely on the receipts table query.
			super.checkQueue(queueName);

			ICheckTableQuery checkQuery = new CheckTableQuery(translator);
			checkQuery.setTableName(getQueueReceiptsTableName(queueName));

			stmt = ((WrappedDBConnection) session.getConnection()).createStatement();
			rs = stmt.executeQuery(checkQuery.getSQL());

			// A row from the CheckTableQuery means the receipts table exists, and no row means it
			// does not. Returning from inside the try still runs the finally block, which closes
			// resources and commits.
			if (!rs.next())
			{
				return false;
			}
			else 
			{
				return true;
			}

		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			// Any SQL failure becomes a DatabaseException with code FailedToDelete, and the flag
			// makes the finally block roll back.
			success = false;
			log.log(1000, "Failed to drop queue " + queueName, e);
			throw new DatabaseException("FailedToDelete", "Failed to drop queue " + queueName, e);
		}
		finally

		{
			// The result set and statement are closed before the transaction ends, in the order
			// result set first, then statement.
			DatabaseUtils.safeCloseResultSet(rs);

			DatabaseUtils.safeCloseStatement(stmt);
			
			if (success)
			{
				transaction.commit();
			}
			else
			{
				transaction.rollback();
			}
		}

	}

	/**
	 * @param queueName
	 * @throws DatabaseException
	 * @see com.lorvemex.messageService.database.messageStore.MessageStoreDBServer#createQueue(java.lang.String)
	 */
	@Override
	public void createQueue(String queueName) throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession();

		IDataAccessTransaction transaction = session.beginTransaction();

		boolean success = true;

		Statement stmt = null;

		try
		{
			// The base queue is created only if it is missing, so an existing queue is not an
			// error at this point. The receipts table DDL below has no such check, and any SQL
			// error it raises leads to FailedToCreate and a rollback.
			if (!super.checkQueue(queueName))
			{
				super.createQueue(queueName);
			}

			stmt = ((WrappedDBConnection) session.getConnection()).createStatement();

			ICreateTableQuery createQuery = new CreateTableQuery(session.getQueryTranslator());
			createQuery.setTableName(getQueueReceiptsTableName(queueName));

			// The three key columns form the key, so each combination of correlation id, source
			// and subscriber occupies one row. Status holds the ordinal of a ReceiptStatus value.
			createQuery.addKeyColumn("Correlation_Id", DataType.STRING, 100, false);
			createQuery.addKeyColumn("Source", DataType.STRING, 100, false);
			createQuery.addKeyColumn("Subscriber_Id", DataType.STRING, 100, false);
			createQuery.addColumn("Status", DataType.INTEGER, 0, false);

			// The create query can yield several SQL statements, which run in list order on the
			// same statement object.
			List<String> sqls = createQuery.getSQL();

			for (String sql : sqls)
			{
				stmt.execute(sql);
			}

		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log(1000, "Failed to create receipts table for queue " + queueName, e);
			throw new DatabaseException("FailedToCreate", "Failed to create table for queue " + queueName, e);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			
			// The commit also covers the base queue creation, provided the base class joins this
			// same session transaction.
			if (success)
			{
				transaction.commit();
			}
			else
			{
				transaction.rollback();
			}
		}

	}

	/**
	 * @param queueName
	 * @throws DatabaseException
	 * @see com.lorvemex.messageService.database.messageStore.MessageStoreDBServer#deleteQueue(java.lang.String)
	 */
	@Override
	public void deleteQueue(String queueName) throws DatabaseException
	{
		super.deleteQueue(queueName);
	}

	/* (non-Javadoc)
	 * @see com.lorvemex.messageService.database.messageStore.ISequencedMessageStoreServer#recordExpectedReceipts(java.lang.String, com.lorvemex.messageService.message.IMessage, java.lang.String[])
	 */
	@Override
	public void recordExpectedReceipts(String queueName, IMessage message, String[] subscribers) throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession();
		IDataAccessTransaction transaction = session.beginTransaction();
		boolean success = true;
		PreparedStatement stmt = null;
		IQueryTranslator translator = session.getQueryTranslator();
		try
		{
			IInsertQuery insertQuery = new InsertQuery(translator);
			insertQuery.setTableName(getQueueReceiptsTableName(queueName));
			insertQuery.addColumn("Correlation_Id");
			insertQuery.addColumn("Source");
			insertQuery.addColumn("Subscriber_Id");
			insertQuery.addColumn("Status");
			// A single prepared insert is reused, with its parameters re-bound for each
			// subscriber.
			stmt = ((WrappedDBConnection) session.getConnection()).prepareStatement(insertQuery.getSQL(), true);
			
			// Example: subscribers {"A","B"} for correlation id c from sender s insert
			// (c,s,A,OUTSTANDING) and (c,s,B,OUTSTANDING). An empty array inserts nothing and
			// still commits. A failing insert rolls back the rows already inserted in this call.
			for(String subscriber : subscribers)
			{
				translator.bindVariable(stmt, 1, message.getCorrelationId(), DataType.STRING);
				translator.bindVariable(stmt, 2, message.getSender(), DataType.STRING);
				translator.bindVariable(stmt, 3, subscriber, DataType.STRING);
				// Status is stored as an enum ordinal, so reordering the ReceiptStatus constants
				// would change the meaning of rows already stored.
				translator.bindVariable(stmt, 4, ReceiptStatus.OUTSTANDING.ordinal(), DataType.INTEGER);
				stmt.execute();
			}
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			
			DatabaseException de = translator.translateException(e);
			// When the translated code is AlreadyExists, success stays true, so the finally block
			// commits the rows inserted before the duplicate. The translated exception is still
			// thrown to the caller.
			if ("AlreadyExists".equals(de.getErrorCode()))
			{
				success = true;
				throw de;
			}
			
			success = false;
			log.log(1000, "Failed to insert into receipts table " + getQueueReceiptsTableName(queueName) + " correlation id " + message.getCorrelationId(), e);
			throw new DatabaseException("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			if (success)
			{
				transaction.commit();
			}
			else
			{
				transaction.rollback();
			}
		}
	}

	/**
	 * Marks the receipt of the given message by the given subscriber as received.
	 * @see com.lorvemex.messageService.database.messageStore.ISequencedMessageStoreServer#recordReceipt(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void recordReceipt(String queueName, String source, String correlationId, String subscriberId) throws DatabaseException
	{
		IDataAccessSession session = DataAccessContext.getCurrentSession();
		IDataAccessTransaction transaction = session.beginTransaction();
		boolean success = true;
		PreparedStatement stmt = null;
		try
		{
			IQueryTranslator translator = session.getQueryTranslator();
			// The update is built with LockType.UPDATE_LOCK passed to the UpdateQuery.
			IUpdateQuery updateQuery = new UpdateQuery(translator, LockType.UPDATE_LOCK);
			updateQuery.setTableName(getQueueReceiptsTableName(queueName));
			updateQuery.addColumn("Status");
			// Rows are matched on Correlation_Id and Subscriber_Id only. Rows with the same pair
			// but different Source values are therefore all set to RECEIPTED.
			updateQuery.addFilterColumn("Correlation_Id");
			updateQuery.addFilterColumn("Subscriber_Id");
			stmt = ((WrappedDBConnection) session.getConnection()).prepareStatement(updateQuery.getSQL(), true);
			// Bind positions follow the built SQL: position 1 is the new Status, and positions 2
			// and 3 are the filters in the order they were added.
			translator.bindVariable(stmt, 1, ReceiptStatus.RECEIPTED.ordinal(), DataType.INTEGER);
			translator.bindVariable(stmt, 2, correlationId, DataType.STRING);
			translator.bindVariable(stmt, 3, subscriberId, DataType.STRING);
			// The update count is not checked, so a receipt for a pair with no stored row changes
			// nothing and still commits.
			stmt.execute();
		}
		catch (DatabaseException de)
		{
			success = false;
			throw de;
		}
		catch (SQLException e)
		{
			success = false;
			log.log(1000, "Failed to insert into queue " + queueName, e);
			throw new DatabaseException("FailedToInsert", "Failed to insert into queue " + queueName, e);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			if (success)
			{
				transaction.commit();
			}
			else
			{
				transaction.rollback();
			}
		}
	}

	/**
	 * Get table name used to store receipts for the given queue.
	 * @param queueName the queue name
	 * @return the table name
	 */
	protected String getQueueReceiptsTableName(String queueName)
	{
		// Every queue name maps to this same table, and subclasses can override the method to
		// separate queues.
		return "MessageQueue_Rcpts";
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<?> listMessageStatus(String queueName, String correlationId) throws DatabaseException
	{
		// no use
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<?> listMessageStatuses(String queueName) throws DatabaseException
	{
		// no use
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<?> listQueueStatuses() throws DatabaseException
	{
		// no use
		return null;
	}
	
}
