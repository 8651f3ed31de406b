package com.lorvemex.core.queues.connection;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;

/** Stand-in for the framework's queue connection factory, named by class in a connection provider. */
public interface IQueueConnectionFactory {

    IQueueConnection createConnection(String clientId, IQueueProviderEndpointReference endpointReference) throws QueueException;

    IQueueConnectionManagementBean createManagementBean() throws QueueException;
}
