package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's queue connection provider: names an IQueueConnectionFactory class. */
public interface IQueueConnectionProviderDef extends IConnectionProviderDef {

    String getConnectionFactoryClassName();
}
