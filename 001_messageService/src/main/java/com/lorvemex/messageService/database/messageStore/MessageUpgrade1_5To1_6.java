/*
 * Upgrades the message store schema from 1.5 to 1.6 by adding a Sequence_ID column to the
 * MessageQueue table, filling it from Id and indexing it. Unlike the other upgrade steps, it loads
 * only the 1.5 mapping, reading the XML resource itself through the class loader and the XML
 * deserializer. The column change runs as raw SQL on a single statement, and the index is made
 * through the connection's table updater.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.dataTypes.DataType;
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

public class MessageUpgrade1_5To1_6 extends BaseCustomDBUpgrade {
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_5.xml";
	
	private static final Logger logger = Logger.getLogger(MessageUpgrade1_5To1_6.class);

	public MessageUpgrade1_5To1_6() throws DatabaseException {
        //ClassLoader to be used to get resources
        ClassLoader cl = this.getClass().getClassLoader();
        URL preURL = cl.getResource(PRE_UPGRADE_URL);
		// A missing resource fails construction at once, before any deserializing is tried.
		if (preURL == null) {
			throw new DatabaseException("ConfigurationError", "Failed to find pre upgrade entity mapping: " + PRE_UPGRADE_URL);
		}
        IXMLDeserializerUtil deserializer = XMLDeserializerUtil.getInstance();
        try (InputStream in = preURL.openStream()) {
			IEntityMapping preMapping = (IEntityMapping)deserializer.createFromXML(in);
	        setPreUpgradeEntityMapping(preMapping);
		} catch (Exception e) {
			// Any failure while reading or casting the mapping is wrapped as a configuration
			// error, so construction never completes without a pre-upgrade mapping.
			throw new DatabaseException("ConfigurationError", "Failed to load entity mappings for performing upgrade", e);
		}
	}
	
	@Override
	public IDataAccessTransaction executeUpgrade(IDBConnection connection, IDataAccessSession session,
			IDataAccessTransaction transaction) throws DatabaseException {
		
		Statement stmt = connection.createStatement();
		
		try{
			// The column type is taken from the connection's query translator for the long data
			// type, so the SQL uses that database's type name.
			stmt.executeUpdate("ALTER TABLE MessageQueue ADD Sequence_ID " + connection.getQueryTranslator().getTypeString(DataType.LONG));
			// Existing rows get their Id copied in; for example, a row with Id 42 gets Sequence_ID
			// 42, so sequence values follow the existing Id order.
			stmt.executeUpdate("UPDATE MessageQueue SET Sequence_Id = Id");
		}
		catch(SQLException e)
		{
			logger.log(800, "Failed to update MessageQueue table to set sequence id.", e);
			throw new DatabaseException("Failed to update MessageQueue table to set sequence id.");
		} catch (UnsupportedTypeException e) {
			logger.log(800, "Failed to update MessageQueue table to set sequence id.", e);
			throw new DatabaseException("Failed to update MessageQueue table to set sequence id.");
		}
		finally
		{
			DatabaseUtils.safeCloseStatement(stmt);
		}
		
		ITableUpdater updater = connection.getTableUpdater();
		try{
			updater.createIndex(connection, "MessageQueue", "MessageQueueSequenceIndex", new String[]{"Sequence_ID"}, false);
		}catch(Exception e){
			// A failed index creation is only logged; the upgrade still returns normally, without
			// the index.
			logger.log(800, "Failed to create new message queue index");
		}
		return transaction;
	}

	@Override
	public IVersion getPostUpgradeVersion() {
		return Version.getInstance("1.6");
	}

	@Override
	public IVersion getPreUpgradeVersion() {
		return Version.getInstance("1.5");
	}

}
