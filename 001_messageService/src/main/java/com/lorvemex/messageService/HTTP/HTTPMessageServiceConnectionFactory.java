/*
 * Builds a fresh HTTPMessageServiceConnection for the given client id and endpoint reference on
 * every call, with nothing pooled or reused. No management bean is offered: createManagementBean
 * returns null instead of throwing.
 */
package com.lorvemex.messageService.HTTP;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

public class HTTPMessageServiceConnectionFactory implements IQueueConnectionFactory {

	@Override
	public IMessageServiceConnection createConnection(String clientId, IQueueProviderEndpointReference reference) throws MessagingException {
		return new HTTPMessageServiceConnection(clientId, reference);
	}

	@Override
	public IQueueConnectionManagementBean createManagementBean() throws QueueException {
		return null;
	}


}
