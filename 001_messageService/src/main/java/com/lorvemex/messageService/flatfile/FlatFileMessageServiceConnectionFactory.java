package com.lorvemex.messageService.flatfile;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceMbean;

/**
 * A factory for the flat file message service provider.
 */
public class FlatFileMessageServiceConnectionFactory implements IQueueConnectionFactory {

	/**
	 * Create a new flat file connection.
	 * @param clientId The connection client id.
	 * @param reference The endpoint reference for the connection.
	 */
	public IMessageServiceConnection createConnection(String clientId, IQueueProviderEndpointReference reference) throws MessagingException {
		// Each call makes a new connection; nothing is cached per client id.
		return new FlatFileMessageServiceConnection(clientId, reference);
	}

	/**
	 * @see com.lorvemex.core.queues.connection.IQueueConnectionFactory#createManagementBean()
	 */
	public IQueueConnectionManagementBean createManagementBean() throws QueueException {
		// Shares the file message service management bean.
		return new FileMessageServiceMbean();
	}
}
