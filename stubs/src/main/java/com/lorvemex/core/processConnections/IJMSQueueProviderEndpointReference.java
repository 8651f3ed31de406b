package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's JMS queue endpoint: the connection factory's JNDI name. */
public interface IJMSQueueProviderEndpointReference extends IQueueProviderEndpointReference {

    String getJndiName();
}
