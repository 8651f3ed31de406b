package com.lorvemex.core.database.upgrades;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.persistence.mapping.IEntityMapping;

/**
 * Stand-in for the framework's mapping-driven upgrade: the upgrade runner rebuilds the table from
 * the new mapping, then calls {@link #executePostUpgrade} (nothing by default).
 */
public abstract class BaseDBUpgrade {

    public BaseDBUpgrade() {
    }

    /** Work after the table has been rebuilt to the post-upgrade mapping. */
    public void executePostUpgrade(IDBConnection connection, IEntityMapping postUpgradeMapping) throws DatabaseException {
    }
}
