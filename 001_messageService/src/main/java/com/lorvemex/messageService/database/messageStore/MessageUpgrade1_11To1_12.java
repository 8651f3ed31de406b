/*
 * Upgrades the message store schema from 1.11 to 1.12. It drops the old queue-name/sequence index
 * named in the 1.11 mapping and creates the queue-name/sequence/expiry-time index from the 1.12
 * mapping. The index is created through a helper that builds the add-index SQL itself and treats
 * an index that already exists as success, so the step does not fail on a schema that already has
 * it. A missing mapping, or a 1.12 mapping without the expected index, raises a configuration
 * error. The transaction is returned unchanged.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.query.CreateTableQuery;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.schema.SchemaManager;
import com.lorvemex.core.database.upgrades.BaseCustomDBUpgrade;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.IIndex;
import com.lorvemex.core.persistence.mapping.ITableMapping;
import com.lorvemex.core.utilities.Logger;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Message 1.11 to 1.12.
 * 
 *  Drops the MessageQueueNameSequenceIndex index and creates the
 *  MQNameSequenceExpiryTimeIndex index if it does not already exist.
 *
 */
public class MessageUpgrade1_11To1_12 extends BaseCustomDBUpgrade {
	private static Logger logger = Logger.getLogger(MessageUpgrade1_11To1_12.class);
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_11.xml";
	private static final String POST_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_12.xml";

	public MessageUpgrade1_11To1_12() throws DatabaseException {
		super(PRE_UPGRADE_URL, POST_UPGRADE_URL);
	}

	@Override
	public IDataAccessTransaction executeUpgrade(IDBConnection connection, IDataAccessSession session,
			IDataAccessTransaction transaction) throws DatabaseException {
		SchemaManager manager = new SchemaManager();
		IEntityMapping postUpgradeEntityMapping = getPostUpgradeEntityMapping();
		IEntityMapping preUpgradeEntityMapping = getPreUpgradeEntityMapping();
		if (null == postUpgradeEntityMapping) {
			throw new DatabaseException("ConfigurationError", "Failed to find required post-upgrade entity mapping");
		}
		if (null == preUpgradeEntityMapping) {
			throw new DatabaseException("ConfigurationError", "Failed to find required pre-upgrade entity mapping");
		}		 
		List<IIndex> oldIndexes = preUpgradeEntityMapping.getIndexes();
		for (IIndex index : oldIndexes) {
			if (index.getIndexName().equals("MessageQueueNameSequenceIndex")) {
				logger.log(600, "Removing redundant MessageQueueNameSequenceIndex index");
				manager.dropIndex(connection, postUpgradeEntityMapping, index);
			}
		}
		List<IIndex> indexes = postUpgradeEntityMapping.getIndexes();
		boolean indexFound = false;
		
		for (IIndex index : indexes) {		
			if (index.getIndexName().equals("MQNameSequenceExpiryTimeIndex")) {
				indexFound = true;				
				logger.log(600, "Creating new MQNameSequenceExpiryTimeIndex index");
				// The helper is used instead of the schema manager so that an existing index with
				// this name is left in place without an error.
				createIndexSilently(connection, postUpgradeEntityMapping, index);
			}
		}
		

		// indexFound only shows that the mapping lists the index; a create that was skipped
		// because the index already exists still counts as found.
		if (!indexFound) {
			throw new DatabaseException("ConfigurationError", "Could not find expected index in DB upgrade mapping file");
		}
		
		return transaction;
	}

	/**
	 * Creates the index, ignoring the error raised when it already exists.
	 * 
	 * @param connection
	 * @param tableMapping
	 * @param indexMapping
	 * @throws DatabaseException
	 */
	private void createIndexSilently(IDBConnection connection, ITableMapping tableMapping, IIndex indexMapping)
			throws DatabaseException {

		IQueryTranslator translator = connection.getQueryTranslator();
		Statement stmt = null;
		try {
			CreateTableQuery createTableQuery = new CreateTableQuery(translator);
			createTableQuery.setTableName(tableMapping.getTableName());
			createTableQuery.addIndex(indexMapping);
			// The table query is used only to produce add-index statements for this one index; no
			// table is created here.
			List<String> addIndexSQLs = createTableQuery.getAddIndexSQLs(false);

			stmt = connection.createStatement();
			for (String addIndexSQL : addIndexSQLs) {
				// The statements run in order, and the first failure ends the loop; if an early
				// statement reports the index as existing, later statements in the list never run.
				stmt.execute(addIndexSQL);
			}
		} catch (SQLException e) {
			DatabaseException ex = translator.translateException(e);
			// The SQL error is mapped through the connection's query translator to a generic error
			// code. Both codes count as already existing, and any other code is rethrown.
			if ("AlreadyExists".equals(ex.getErrorCode()) || "ObjectAlreadyExists".equals(ex.getErrorCode())) {
				// Index already exists. Carry on.
			} else {
				throw ex;
			}
		} finally {
			// The statement is closed whether the SQL succeeds, is skipped as already existing, or
			// fails.
			DatabaseUtils.safeCloseStatement(stmt);
		}

	}
	
	public IVersion getPreUpgradeVersion() {
		return Version.getInstance("1.11");
	}

	public IVersion getPostUpgradeVersion() {
		return Version.getInstance("1.12");
	}

}
