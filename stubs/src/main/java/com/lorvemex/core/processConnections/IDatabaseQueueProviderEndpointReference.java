package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's database queue endpoint: the data source's JNDI name (empty = default). */
public interface IDatabaseQueueProviderEndpointReference extends IQueueProviderEndpointReference {

    String getDatasourceName();
}
