/*
 * Upgrades the message store schema from 1.6 to 1.7 by adding a Correlation_Id string column of
 * length 100 to the MessageQueue table and then an index named CorrelationIdIndex on that column.
 * The constructor reads the 1.6 entity mapping from the classpath and passes it to the base
 * upgrade class. executeUpgrade runs the DDL on the connection it is given and returns the
 * incoming transaction unchanged. The two version getters state which schema versions this step
 * connects.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.Column;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IColumn;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.queryTranslators.UnsupportedTypeException;
import com.lorvemex.core.database.updaters.ITableUpdater;
import com.lorvemex.core.database.upgrades.BaseCustomDBUpgrade;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.xml.IXMLDeserializerUtil;
import com.lorvemex.core.xml.XMLDeserializerUtil;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link IDBUpgrade} implementation that upgrades the Message service to 1.7
 * from 1.6.
 *
 */
public class MessageUpgrade1_6To1_7 extends BaseCustomDBUpgrade
{
	/**
	 * The {@link URL} identifying the {@link IEntityMapping} that described the
	 * version prior to upgrade.
	 */
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_6.xml";

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(MessageUpgrade1_6To1_7.class);

	/**
	 * Creates a new instance of {@link MessageUpgrade1_6To1_7}.
	 *
	 * @throws DatabaseException
	 *             In case of a configuartion error.
	 */
	public MessageUpgrade1_6To1_7() throws DatabaseException
	{
		// The path is resolved through this class's class loader, so it is relative to the
		// classpath root and has no leading slash.
		ClassLoader cl = getClass().getClassLoader();

		URL preURL = cl.getResource(PRE_UPGRADE_URL);

		// A missing resource fails construction with ConfigurationError, so this upgrade cannot
		// exist without its 1.6 mapping.
		if (preURL == null)
		{
			throw new DatabaseException("ConfigurationError",
					"Failed to find pre upgrade entity mapping: " + PRE_UPGRADE_URL);
		}

		IXMLDeserializerUtil deserializer = XMLDeserializerUtil.getInstance();

		// try-with-resources closes the stream on every path. Any failure becomes a
		// ConfigurationError that keeps the cause, including a ClassCastException when the XML
		// does not describe an IEntityMapping.
		try (InputStream in = preURL.openStream())
		{
			IEntityMapping preMapping = (IEntityMapping) deserializer.createFromXML(in);
			setPreUpgradeEntityMapping(preMapping);
		}
		catch (Exception e)
		{
			throw new DatabaseException("ConfigurationError",
					"Failed to load entity mappings for performing upgrade", e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public IDataAccessTransaction executeUpgrade(IDBConnection connection, IDataAccessSession session,
			IDataAccessTransaction transaction) throws DatabaseException
	{
		// The translator is fetched first because both the add-column SQL and the exception
		// mapping in the catch depend on the connection's SQL dialect.
		IQueryTranslator translator = connection.getQueryTranslator();

		Statement stmt = null;

		try
		{
			stmt = connection.createStatement();

			List<IColumn> columns = new ArrayList<IColumn>();
			columns.add(new Column("Correlation_Id", DataType.STRING, 100, true));
			// The translator renders the dialect-specific statement that adds the one column in
			// the list.
			String sql = translator.getAddColumnQuery("MessageQueue", columns);
			stmt.execute(sql);
		}

		catch (SQLException e)
		{
			DatabaseException de = translator.translateException(e);
			// Only the translated code ObjectAlreadyExists is ignored, so on a table that already
			// has the column the method carries on to the index step. Any other SQL error is
			// logged and rethrown as the translated exception.
			if (!"ObjectAlreadyExists".equals(de.getErrorCode()))
			{
				logger.log(1000,
						"Error adding Correlation_Id column to the MessageQueue table.",
						e);
				throw de;
			}
		}
		catch (UnsupportedTypeException e)
		{
			// UnsupportedTypeException is wrapped in a DatabaseException so callers only see the
			// declared exception type.
			Logger.getLogger(this.getClass().getName()).log(1000,
					"Error updating the MessageQueue table.", e);
			throw new DatabaseException(e);
		}
		finally
		{
			// stmt stays null if createStatement failed. Errors on close are swallowed so they
			// neither hide the original exception nor stop the index step.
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
		}

		ITableUpdater updater = connection.getTableUpdater();

		try
		{
			// Any failure creating the index is only logged, so the method still returns normally
			// even when the index was not created.
			updater.createIndex(connection, "MessageQueue", "CorrelationIdIndex", new String[]
			{ "Correlation_Id" }, false);
		}
		catch (Exception e)
		{
			logger.log(1000,
					"Error adding Correlation_Id indexe to the MessageQueue table.",
					e);
		}

		// The transaction is returned as received, since nothing here commits or rolls back.
		return transaction;
	}

	/**
	 * {@inheritDoc}
	 */
	public IVersion getPostUpgradeVersion()
	{
		return Version.getInstance("1.7");
	}

	/**
	 * {@inheritDoc}
	 */
	public IVersion getPreUpgradeVersion()
	{
		return Version.getInstance("1.6");
	}

}
