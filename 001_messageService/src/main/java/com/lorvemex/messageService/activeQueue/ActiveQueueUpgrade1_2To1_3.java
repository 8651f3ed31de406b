/*
 * Rebuilds the ActiveQueuesKeyIdx index from the 1.3 mapping when the ActiveQueues entity moves
 * from version 1.2 to 1.3. The constructor hands both mapping resource paths to the base class.
 * executeUpgrade reads the post-upgrade mapping, finds the index by name and recreates it through
 * SchemaManager, but only when the connection's query translator produces include-column SQL.
 * Otherwise it only logs, and in both cases it returns the caller's transaction.
 */
package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.schema.SchemaManager;
import com.lorvemex.core.database.upgrades.BaseCustomDBUpgrade;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.IIndex;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Rebuilds the ActiveQueues index.
 *
 */
public class ActiveQueueUpgrade1_2To1_3 extends BaseCustomDBUpgrade
{
	
	/**
	 * Logger.
	 */
	private static Logger logger = Logger.getLogger(ActiveQueueUpgrade1_2To1_3.class);
	
	/**
	 * Pre-upgrade mapping file for this version of the entity.
	 */
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/activeQueue/upgradeMappings/"
			+ "ActiveQueue_1_2.xml";
	
	/**
	 * Post-upgrade mapping file for this version of the entity.
	 */
	private static final String POST_UPGRADE_URL = "com/lorvemex/messageService/activeQueue/upgradeMappings/"
			+ "ActiveQueue_1_3.xml";

	/**
	 * Constructs the custom upgrader.
	 * 
	 * @throws DatabaseException If there is an unhandled database error.
	 */
	public ActiveQueueUpgrade1_2To1_3() throws DatabaseException
	{
		super(PRE_UPGRADE_URL, POST_UPGRADE_URL);
	}
	
	/**
	 * @inheritDoc
	 */
	public IDataAccessTransaction executeUpgrade(IDBConnection dbConnection,
			IDataAccessSession dataAccessSession,
			IDataAccessTransaction dataAccessTransaction)
			throws DatabaseException
	{
		IQueryTranslator translator = dbConnection.getQueryTranslator();
		// The one-column list "Test" serves only as a probe of whether the translator can produce
		// an include clause at all; the generated text is not used afterwards.
		String includeColumnsSql = translator
				.getIndexIncludeColumnSQL(Arrays.asList("Test"));		
		// Only attempt to update the index if the DB supports include columns
		if (StringUtils.notEmpty(includeColumnsSql))
		{
			logger.log(600, "Query translator supports include columns, rebuilding index");
			
			SchemaManager schemaManager = new SchemaManager();
			IEntityMapping postUpdateMapping = getPostUpgradeEntityMapping();
			
			// Without the post-upgrade mapping there is no index definition to rebuild, so the
			// upgrade stops with a configuration error instead of going on.
			if (null == postUpdateMapping)
			{
				throw new DatabaseException("ConfigurationError", "Failed to find required post-upgrade entity mapping");
			}
			
			List<IIndex> indexes = postUpdateMapping.getIndexes();
			boolean indexFound = false;
			// The loop does not stop at the first match, so every index named ActiveQueuesKeyIdx
			// in the mapping is recreated.
			for (IIndex index : indexes)
			{
				if (index.getIndexName().equals("ActiveQueuesKeyIdx"))
				{
					indexFound = true;
					logger.log(600, "Re/creating new ActiveQueuesKeyIdx index");
					schemaManager.recreateIndex(dbConnection, postUpdateMapping, index);
				}
			}
			
			// was the index found in the new mapping file?
			if (!indexFound)
			{
				// Reaching this point means the database supports include columns but the 1.3
				// mapping has no such index, which is treated as a configuration error.
				throw new DatabaseException("ConfigurationError", 
						"Could not find expected index in DB upgrade mapping file");
			}
		}
		else
		{
			logger.log(600, "Query translator does not support include columns, not rebuilding index");
		}
		
		// The transaction passed in is returned unchanged, because this upgrade opens no
		// transaction of its own.
		return dataAccessTransaction;
	}

	/**
	 * @inheritDoc
	 */
	public IVersion getPreUpgradeVersion()
	{
		return Version.getInstance("1.2");
	}

	/**
	 * @inheritDoc
	 */
	public IVersion getPostUpgradeVersion()
	{
		return Version.getInstance("1.3");
	}

}
