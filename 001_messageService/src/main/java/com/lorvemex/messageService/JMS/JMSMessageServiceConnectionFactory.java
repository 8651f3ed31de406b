/*
 * Creates JMS message service connections for the queue framework, and supplies the delegate that
 * JMSMessageServiceConnection.open() wraps around the raw JMS connection. createConnection only
 * builds the object; the JNDI lookups and JMS connection work happen later, when the connection is
 * opened.
 */
package com.lorvemex.messageService.JMS;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.JMS.delegates.BaseConnectionDelegate;
import com.lorvemex.messageService.MessagingException;

import javax.jms.Connection;

public class JMSMessageServiceConnectionFactory implements IQueueConnectionFactory
{
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(JMSMessageServiceConnectionFactory.class);

	@Override
	public IMessageServiceConnection createConnection(String clientId, IQueueProviderEndpointReference reference) throws MessagingException
	{
		return new JMSMessageServiceConnection(clientId, reference);
	}

	/**
	 * No management bean exists for JMS connections, so callers always get null here.
	 */
	public IQueueConnectionManagementBean createManagementBean() throws QueueException
	{
		return null;
	}

	/**
	 * Static so that open() can call it without a factory instance; every delegate is a
	 * BaseConnectionDelegate, so this is the one place that chooses the delegate type.
	 */
	public static IJMSMessageServiceConnectionDelegate createConnectionDelegate(JMSMessageServiceConnection messageServiceConnection,
	                                                                            String connectionFactoryName,
	                                                                            Connection connection)
	{
		return new BaseConnectionDelegate(messageServiceConnection, connectionFactoryName, connection);
	}
}
