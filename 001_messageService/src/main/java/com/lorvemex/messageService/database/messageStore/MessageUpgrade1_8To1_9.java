/*
 * Upgrades the message store from 1.8 to 1.9 by widening the MessageQueue.Data column to
 * VARBINARY(MAX). This happens only when the connection's query translator is a
 * SQLServer2008QueryTranslator. Any other database gets a log entry and no schema change. The
 * constructor loads the 1.8 entity mapping from the classpath and registers it with the base
 * upgrade class. executeUpgrade returns the transaction it was given in every non-failing case.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.queryTranslators.SQLServer2008QueryTranslator;
import com.lorvemex.core.database.upgrades.BaseCustomDBUpgrade;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.xml.IXMLDeserializerUtil;
import com.lorvemex.core.xml.XMLDeserializerUtil;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link IDBUpgrade} implementation that upgrades the Message service to 1.9
 * from 1.8.
 *
 */
public class MessageUpgrade1_8To1_9 extends BaseCustomDBUpgrade
{
	/**
	 * The {@link URL} identifying the {@link IEntityMapping} that described the
	 * version prior to upgrade.
	 */
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_8.xml";

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(MessageUpgrade1_8To1_9.class);

	/**
	 * Creates a new instance of {@link MessageUpgrade1_8To1_9}.
	 *
	 * @throws DatabaseException
	 *             In case of a configuartion error.
	 */
	public MessageUpgrade1_8To1_9() throws DatabaseException
	{
		ClassLoader cl = getClass().getClassLoader();

		// The class loader resolves the path from the classpath root, and a null result means the
		// resource is absent.
		URL preURL = cl.getResource(PRE_UPGRADE_URL);

		if (preURL == null)
		{
			throw new DatabaseException("ConfigurationError",
					"Failed to find pre upgrade entity mapping: " + PRE_UPGRADE_URL);
		}

		IXMLDeserializerUtil deserializer = XMLDeserializerUtil.getInstance();

		// The stream is closed by try-with-resources. Deserialization or cast failures become a
		// ConfigurationError that carries the cause.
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
		IQueryTranslator translator = connection.getQueryTranslator();

		// instanceof also accepts subclasses of SQLServer2008QueryTranslator, so those dialects
		// run the ALTER too.
		if (!(translator instanceof SQLServer2008QueryTranslator))
		{
			logger.log(1000,
					"Not performing tasks in version 1.9 upgrade as query translator is not a SQLServerQueryTranslator");
		}
		else
		{
			// VARBINARY(MAX) and ALTER COLUMN are SQL Server syntax, which is why the translator
			// check guards this branch.
			String sql = "ALTER TABLE MessageQueue ALTER COLUMN Data VARBINARY(MAX)";

			// The statement is created before the try, so if createStatement throws there is
			// nothing to close.
			Statement stmt = connection.createStatement();

			try
			{
				logger.log(300, "Altering MessageQueue data table type: " + sql);
				stmt.executeUpdate(sql);
			}
			catch (SQLException e)
			{
				// The SQLException is logged with its cause, while the DatabaseException thrown to
				// the caller carries only the message text.
				logger.log(800, "Failed to alter MessageQueue data table type", e);
				throw new DatabaseException("Failed to alter MessageQueue data table type");
			}
			finally 
			{
				// Runs on both the success and failure paths, so the statement is released before
				// the method returns or throws.
				DatabaseUtils.safeCloseStatement(stmt);
			}
		}

		return transaction;
	}

	/**
	 * {@inheritDoc}
	 */
	public IVersion getPostUpgradeVersion()
	{
		return Version.getInstance("1.9");
	}

	/**
	 * {@inheritDoc}
	 */
	public IVersion getPreUpgradeVersion()
	{
		return Version.getInstance("1.8");
	}

}
