/*
 * Factory that builds one new SFTP message connection per call from a client id and endpoint
 * reference, plus a new management bean that reports the subscribers of a queue.
 */
package com.lorvemex.messageService.sftp;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

public class SFTPMessageServiceConnectionFactory implements IQueueConnectionFactory
{
    /**
     * Create a new SFTPMessageServiceConnection.
     *
     * @param clientId Convenient client identifier for sharing connections.
     * @param reference Queue Provider reference.
     */
    @Override
    public IMessageServiceConnection createConnection(String clientId, IQueueProviderEndpointReference reference) throws MessagingException
    {
        // open() is not called here, so callers must open the connection before its SFTP session
        // or queue directory are used.
        return new SFTPMessageServiceConnection(clientId, reference);
    }

    public IQueueConnectionManagementBean createManagementBean() throws QueueException
    {
        return new SFTPMessageServiceMbean();
    }

}
