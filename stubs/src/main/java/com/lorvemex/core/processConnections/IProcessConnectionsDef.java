package com.lorvemex.core.processConnections;

import java.util.Map;

/**
 * Stand-in (host) for the framework's process-connections diagram: connected processes, queues,
 * connection providers and the connections between them. A connection into a process is its
 * "from" connection (queue to process), one out of it its "to" connection (process to queue).
 */
public interface IProcessConnectionsDef {

    /** By process id. */
    Map<String, IConnectedProcessDef<?>> getConnectedProcesses();

    Map<QueueDefKey, IQueueDef> getQueues();

    Map<ConnectionProviderDefKey, IConnectionProviderDef> getConnectionProviders();

    /** By connection id. */
    Map<String, IProcessConnectionDef> getProcessConnections();

    /** The first connection leading into the process, or null. */
    default IProcessConnectionDef getFromConnectionDef(IConnectedProcessDef<?> process) {
        for (IProcessConnectionDef connection : getProcessConnections().values()) {
            if (connection.getToType() == IProcessConnectionDef.IdType.PROCESS
                    && process.getProcessId().equals(connection.getToId())) {
                return connection;
            }
        }
        return null;
    }

    /** The first connection leading out of the process, or null. */
    default IProcessConnectionDef getToConnectionDef(IConnectedProcessDef<?> process) {
        for (IProcessConnectionDef connection : getProcessConnections().values()) {
            if (connection.getFromType() == IProcessConnectionDef.IdType.PROCESS
                    && process.getProcessId().equals(connection.getFromId())) {
                return connection;
            }
        }
        return null;
    }
}
