/*
 * Supplies file-backed message service connections and their management bean. A new object is
 * created on each call, and the factory itself keeps no state.
 */
package com.lorvemex.messageService.file;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

public class FileMessageServiceConnectionFactory implements IQueueConnectionFactory {

	@Override
	public IMessageServiceConnection createConnection(String clientId, IQueueProviderEndpointReference endpointReference) throws MessagingException {
		return new FileMessageServiceConnection(clientId, endpointReference);
	}

	/**
	 * The returned bean answers subscriber lookups from stored active subscriptions.
	 */
	public IQueueConnectionManagementBean createManagementBean() throws QueueException {
		return new FileMessageServiceMbean();
	}

}
