package com.lorvemex.core.processConnections;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.NoSuchRecordException;
import com.lorvemex.core.servers.LockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (host) for the framework's process-connections diagram server: an in-memory store by
 * id, shared by all instances, filled by the host or a test through {@link #save}.
 */
public class ProcessConnectionsDefServer implements IProcessConnectionsDefServer {

    private static final Map<ProcessConnectionsDefKey, IProcessConnectionsDef> DEFINITIONS = new ConcurrentHashMap<>();

    private static final ProcessConnectionsDefServer SERVER = new ProcessConnectionsDefServer();

    public ProcessConnectionsDefServer() {
    }

    public static IProcessConnectionsDefServer getServer() {
        return SERVER;
    }

    @Override
    public IProcessConnectionsDef load(ProcessConnectionsDefKey key, LockType lockType) throws DatabaseException {
        IProcessConnectionsDef definition = DEFINITIONS.get(key);
        if (definition == null) {
            throw new NoSuchRecordException("No process connections definition " + key);
        }
        return definition;
    }

    /** Stores (or with null removes) the diagram under the key. */
    public void save(ProcessConnectionsDefKey key, IProcessConnectionsDef definition) {
        if (definition == null) {
            DEFINITIONS.remove(key);
        } else {
            DEFINITIONS.put(key, definition);
        }
    }
}
