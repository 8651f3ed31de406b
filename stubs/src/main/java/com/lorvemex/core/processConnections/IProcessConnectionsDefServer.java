package com.lorvemex.core.processConnections;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.servers.LockType;

/** Stand-in (host) for the framework's server of process-connections diagrams. */
public interface IProcessConnectionsDefServer {

    /** The diagram of the key; an unknown id throws NoSuchRecordException. */
    IProcessConnectionsDef load(ProcessConnectionsDefKey key, LockType lockType) throws DatabaseException;
}
