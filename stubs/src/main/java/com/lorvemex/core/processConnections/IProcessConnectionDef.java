package com.lorvemex.core.processConnections;

import java.util.Map;

/**
 * Stand-in (host) for the framework's connection of a process-connections diagram: a link between a
 * process connection point and a queue (or queue to queue), through a connection provider. The
 * connection id names the connection point at the process end.
 */
public interface IProcessConnectionDef {

    enum IdType { QUEUE, PROCESS }

    IdType getFromType();

    IdType getToType();

    String getFromId();

    String getToId();

    String getToHostId();

    String getProviderId();

    String getConnectionId();

    /** Process variable name to the name it has on this connection; may be null. */
    Map<String, String> getVariableMappings();
}
