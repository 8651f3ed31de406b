package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's connection provider of a process-connections diagram. */
public interface IConnectionProviderDef {

    /** Never null. */
    String getConnectionProviderId();

    IEndpointReference getEndpointReference();
}
