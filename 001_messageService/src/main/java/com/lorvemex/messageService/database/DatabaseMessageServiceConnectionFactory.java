/*
 * Factory for the local database queue provider. Each createConnection call builds a new database
 * connection from the client id and endpoint reference, and createManagementBean returns a bean
 * that lists a queue's subscribers from the stored active subscriptions.
 */
package com.lorvemex.messageService.database;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

public class DatabaseMessageServiceConnectionFactory implements IQueueConnectionFactory
{
    public DatabaseMessageServiceConnectionFactory()
    {
        
    }
    
    public IMessageServiceConnection createConnection(
            final String clientId, final IQueueProviderEndpointReference endpointRef)
            throws MessagingException
    {
        return new DatabaseMessageServiceConnection(clientId, endpointRef);
    }

    public IQueueConnectionManagementBean createManagementBean() throws QueueException
    {
        return new DatabaseMessageServiceMbean();
    }
}
