package com.lorvemex.core.processConnections;

import com.lorvemex.core.application.process.IApplicationProcessData;

/** Stand-in (host) for the framework's process-connections context: the client, its host and variables. */
public interface IProcessConnectionsContext {

    String getClientId();

    /** The same mutable instance on every call. */
    IApplicationProcessData getVariables();
}
