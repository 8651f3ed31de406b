/*
 * Factory that the queue layer uses to obtain append-file connections: each createConnection call
 * builds a new connection from the client id and endpoint reference. For management it returns the
 * same bean type as the plain file-based service.
 */
package com.lorvemex.messageService.append;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceMbean;

public class AppendFileMessageServiceConnectionFactory implements IQueueConnectionFactory
{
    /**
     * The constructor takes no arguments, so the factory can be created reflectively or by name
     * with no setup.
     */
    public AppendFileMessageServiceConnectionFactory()
    {
        
    }
    
    public IMessageServiceConnection createConnection(
            final String clientId, final IQueueProviderEndpointReference endpointRef)
            throws MessagingException
    {
        return new AppendFileMessageServiceConnection(clientId, endpointRef);
    }

    public IQueueConnectionManagementBean createManagementBean() throws QueueException
    {
        return new FileMessageServiceMbean();
    }
}
