/*
 * Upgrades the message store from 1.9 to 1.10 by replacing the indexes named MessageQueueNameIndex
 * and MessageQueueSequenceIndex with a single MessageQueueNameSequenceIndex. Both the 1.9 and 1.10
 * mapping paths go to the base constructor. executeUpgrade reads both mappings back, drops the
 * matching old indexes described in the 1.9 mapping, and then recreates the new index from the
 * 1.10 mapping through a SchemaManager. A missing mapping, or a 1.10 mapping without the expected
 * index, raises ConfigurationError.
 */
package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.Version;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.schema.SchemaManager;
import com.lorvemex.core.database.upgrades.BaseCustomDBUpgrade;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.IIndex;
import com.lorvemex.core.utilities.Logger;

import java.util.List;

/**
 * {@link IDBUpgrade} implementation that upgrades the Message service to 1.10
 * from 1.9.
 *
 */
public class MessageUpgrade1_9To1_10 extends BaseCustomDBUpgrade
{
	private static Logger logger = Logger.getLogger(MessageUpgrade1_9To1_10.class);

	/**
	 * The {@link URL} identifying the {@link IEntityMapping} that described the
	 * version prior to upgrade.
	 */
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_9.xml";
	private static final String POST_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_10.xml";

	/**
	 * Creates a new instance of {@link MessageUpgrade1_9To1_10}.
	 *
	 * @throws DatabaseException
	 *             In case of a configuartion error.
	 */
	public MessageUpgrade1_9To1_10() throws DatabaseException
	{
		// The base class receives both mapping paths. executeUpgrade later reads them back through
		// getPreUpgradeEntityMapping and getPostUpgradeEntityMapping and checks each for null.
		super(PRE_UPGRADE_URL, POST_UPGRADE_URL);

	}

	/**
	 * {@inheritDoc}
	 */
	public IDataAccessTransaction executeUpgrade(IDBConnection connection, IDataAccessSession session,
			IDataAccessTransaction transaction) throws DatabaseException
	{
		SchemaManager manager = new SchemaManager();
		IEntityMapping postUpgradeEntityMapping = this.getPostUpgradeEntityMapping();
		IEntityMapping preUpgradeEntityMapping = this.getPreUpgradeEntityMapping();

		// Both mappings are checked before any DDL runs, so a missing mapping fails without
		// dropping anything.
		if (null == postUpgradeEntityMapping)
		{
			throw new DatabaseException("ConfigurationError","Failed to find required post-upgrade entity mapping");
		}
		if (null == preUpgradeEntityMapping)
		{
			throw new DatabaseException("ConfigurationError","Failed to find required pre-upgrade entity mapping");
		}

		// Each index in the 1.9 mapping is compared by exact, case-sensitive name against two
		// names. An index matching either name is dropped once, and indexes with other names are
		// left in place. The drop call passes the 1.10 mapping together with the old index
		// definition.
		List<IIndex> oldIndexes = preUpgradeEntityMapping.getIndexes();
		for (IIndex index : oldIndexes)
		{
			if (index.getIndexName().equals("MessageQueueNameIndex"))
			{
				logger.log(600, "Removing redundant MessageQueueNameIndex index");
				manager.dropIndex(connection, postUpgradeEntityMapping, index);
			}
			if (index.getIndexName().equals("MessageQueueSequenceIndex"))
			{
				logger.log(600, "Removing redundant MessageQueueSequenceIndex index");
				manager.dropIndex(connection, postUpgradeEntityMapping, index);
			}
		}

		List<IIndex> indexes = postUpgradeEntityMapping.getIndexes();
		// The new index must appear in the 1.10 mapping. The check runs after the drops, so a
		// mapping without the index fails only after the old indexes are already gone.
		boolean indexFound = false;
		for (IIndex index : indexes)
		{
			if (index.getIndexName().equals("MessageQueueNameSequenceIndex"))
			{
				indexFound = true;
				logger.log(600, "Re/creating new MessageQueueNameSequenceIndex index");
				// recreateIndex is called once for each entry in the 1.10 mapping that carries
				// this name.
				manager.recreateIndex(connection, postUpgradeEntityMapping, index);
			}
		}

		if (!indexFound)
		{
			throw new DatabaseException("ConfigurationError", "Could not find expected index in DB upgrade mapping file");
		}

		// The transaction is returned unchanged, since this step does not commit or roll back.
		return transaction;
	}

	/**
	 * {@inheritDoc}
	 */
	public IVersion getPreUpgradeVersion()
	{
		return Version.getInstance("1.9");
	}

	/**
	 * {@inheritDoc}
	 */
	public IVersion getPostUpgradeVersion()
	{
		return Version.getInstance("1.10");
	}

}
