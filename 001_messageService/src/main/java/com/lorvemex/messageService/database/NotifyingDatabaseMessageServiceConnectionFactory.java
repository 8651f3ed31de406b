/*
 * Builds queue connections that are database message service connections with change notification
 * switched on, plus a database message service MBean for management. Each call makes a new
 * connection from the caller's client id and endpoint reference.
 */
package com.lorvemex.messageService.database;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

/**
 * Creates database message service connections with
 * {@link DatabaseMessageServiceConnection#setNotifyOnChange(boolean)} set to true.
 *
 */
public class NotifyingDatabaseMessageServiceConnectionFactory
implements IQueueConnectionFactory {

	@Override
	public IMessageServiceConnection createConnection(String clientId, IQueueProviderEndpointReference endpointReference)
			throws MessagingException {
		IMessageServiceConnection connection = new DatabaseMessageServiceConnection(clientId, endpointReference);
		// Notification is set before the connection is returned, so every connection from this
		// factory has it on.
		connection.setNotifyOnChange(true);
		return connection;
	}

	@Override
	public IQueueConnectionManagementBean createManagementBean() throws QueueException {
		return new DatabaseMessageServiceMbean();
	}

}
