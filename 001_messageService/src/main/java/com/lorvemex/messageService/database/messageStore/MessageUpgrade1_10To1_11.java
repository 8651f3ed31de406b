/*
 * Upgrades the message store schema from 1.10 to 1.11 by dropping the old queue-name/sequence
 * index and rebuilding the queue-name/sequence/expiry-time index. The two mapping resources are
 * given to the base class. The upgrade reads both mappings back, searches the old one for the
 * index to drop and the new one for the index to rebuild. The passed transaction is returned
 * unchanged.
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
 * Message 1.10 to 1.11.
 * 
 *  Drops the MessageQueueNameSequenceIndex index and recreates the
 *  MQNameSequenceExpiryTimeIndex index.
 *
 */
public class MessageUpgrade1_10To1_11 extends BaseCustomDBUpgrade {
	private static Logger logger = Logger.getLogger(MessageUpgrade1_10To1_11.class);
	private static final String PRE_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_10.xml";
	private static final String POST_UPGRADE_URL = "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_11.xml";

	public MessageUpgrade1_10To1_11() throws DatabaseException {
		super(PRE_UPGRADE_URL, POST_UPGRADE_URL);
	}

	@Override
	public IDataAccessTransaction executeUpgrade(IDBConnection connection, IDataAccessSession session,
			IDataAccessTransaction transaction) throws DatabaseException {
		SchemaManager manager = new SchemaManager();
		IEntityMapping postUpgradeEntityMapping = getPostUpgradeEntityMapping();
		IEntityMapping preUpgradeEntityMapping = getPreUpgradeEntityMapping();
		// Both mappings are checked before any schema change, so a missing mapping resource fails
		// the upgrade with nothing dropped.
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
				// The drop happens only if the old mapping lists this index; if it does not,
				// nothing is dropped and the upgrade goes on.
				manager.dropIndex(connection, postUpgradeEntityMapping, index);
			}
		}
		List<IIndex> indexes = postUpgradeEntityMapping.getIndexes();
		boolean indexFound = false;
		for (IIndex index : indexes) {		
			if (index.getIndexName().equals("MQNameSequenceExpiryTimeIndex")) {
				indexFound = true;
				logger.log(600, "Re/creating new MQNameSequenceExpiryTimeIndex index");
				manager.recreateIndex(connection, postUpgradeEntityMapping, index);
			}
		}
		// A new mapping that lacks the expected index fails the upgrade here, after any drop above
		// has already run.
		if (!indexFound) {
			throw new DatabaseException("ConfigurationError", "Could not find expected index in DB upgrade mapping file");
		}
		
		return transaction;
	}

	/**
	 * Together with the post-upgrade version, this marks the step as taking a 1.10 schema to 1.11.
	 */
	public IVersion getPreUpgradeVersion() {
		return Version.getInstance("1.10");
	}

	public IVersion getPostUpgradeVersion() {
		return Version.getInstance("1.11");
	}

}
