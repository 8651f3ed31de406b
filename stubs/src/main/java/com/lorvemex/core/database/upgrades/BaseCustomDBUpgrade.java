package com.lorvemex.core.database.upgrades;

import com.lorvemex.core.IVersion;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.persistence.MappingManager;
import com.lorvemex.core.persistence.mapping.IEntityMapping;

import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Stand-in for the framework's custom upgrade step: code run by the upgrade runner to move an
 * entity's tables from one version to the next, with the entity mappings of both versions (class
 * path mapping files, null when absent).
 */
public abstract class BaseCustomDBUpgrade {

    private IEntityMapping preUpgradeEntityMapping;
    private IEntityMapping postUpgradeEntityMapping;

    protected BaseCustomDBUpgrade() {
    }

    /** Loads the two mapping files (class path resources); a missing one leaves its mapping null. */
    protected BaseCustomDBUpgrade(String preMappingResource, String postMappingResource) throws DatabaseException {
        preUpgradeEntityMapping = load(preMappingResource);
        postUpgradeEntityMapping = load(postMappingResource);
    }

    private static IEntityMapping load(String resource) throws DatabaseException {
        if (resource == null) {
            return null;
        }
        try {
            return MappingManager.readResource(resource);
        } catch (IOException | JAXBException e) {
            throw new DatabaseException("ConfigurationError", "Failed to read entity mapping " + resource, e);
        }
    }

    protected void setPreUpgradeEntityMapping(IEntityMapping mapping) {
        this.preUpgradeEntityMapping = mapping;
    }

    public IEntityMapping getPreUpgradeEntityMapping() {
        return preUpgradeEntityMapping;
    }

    public IEntityMapping getPostUpgradeEntityMapping() {
        return postUpgradeEntityMapping;
    }

    /** Runs the step on the connection; returns the transaction to go on with. */
    public abstract IDataAccessTransaction executeUpgrade(IDBConnection connection, IDataAccessSession session,
            IDataAccessTransaction transaction) throws DatabaseException;

    public abstract IVersion getPreUpgradeVersion();

    public abstract IVersion getPostUpgradeVersion();
}
