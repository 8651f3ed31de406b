/*
 * Builds HTTP message service connections with notification on change switched on, and supplies no
 * management bean.
 */
package com.lorvemex.messageService.HTTP;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

/**
 * Factory for creating {@link HTTPMessageServiceConnection} objects.
 */
public class NotifyingHTTPMessageServiceConnectionFactory implements IQueueConnectionFactory
{
    /* (non-Javadoc)
     * @see com.lorvemex.core.queues.connection.IQueueConnectionFactory#createConnection(java.lang.String, com.lorvemex.core.processConnections.IQueueProviderEndpointReference)
     */
    @Override
    public IMessageServiceConnection createConnection(String connectedProcessId, IQueueProviderEndpointReference queueProviderEPR)
        throws MessagingException
    {
        // Each call makes a new connection for the given connected process and queue provider
        // endpoint, and switches notification on before returning it.
        IMessageServiceConnection connection = new HTTPMessageServiceConnection(connectedProcessId, queueProviderEPR);
        connection.setNotifyOnChange(true);
        return connection;
    }

    /* (non-Javadoc)
     * @see com.lorvemex.core.queues.connection.IQueueConnectionFactory#createManagementBean()
     */
    public IQueueConnectionManagementBean createManagementBean() throws QueueException
    {
        // Callers always get null here, so they must cope with having no management bean.
        return null;
    }
}
