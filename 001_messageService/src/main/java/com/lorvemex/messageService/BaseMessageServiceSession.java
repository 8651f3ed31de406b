/*
 * Holds the connection and acknowledgement mode shared by message service sessions, and leaves
 * creating concrete text, data and receipt messages to subclasses. convertMessage picks one of
 * those factory methods by the runtime type of a message, then copies the original into the new
 * one through initialise. The protected JMX helpers register and unregister a SubscriberMBean in
 * the Lorvemex domain, under a name built from the queue name and client id, for subclasses to
 * call.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.jmx.IJMXMBeanServer;
import com.lorvemex.core.jmx.JMXException;
import com.lorvemex.core.jmx.factories.JMXMBeanServerFactory;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.management.SubscriberMBean;
import com.lorvemex.messageService.management.SubscriberMBeanMBean;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;

public abstract class BaseMessageServiceSession implements IMessageServiceSession {

	private static final String QUEUE_MANAGER_DOMAIN_NAME = "Lorvemex";
	private static Logger logger = Logger.getLogger(BaseMessageServiceSession.class);

	/**
	 * The constructor always overwrites this default, so passing a null method leaves the field
	 * null rather than CLIENT_ACKNOWLEDGE.
	 */
	private AcknowledgementMethod acknowledgementMethod = AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
	private IMessageServiceConnection connection = null;

	public BaseMessageServiceSession(IMessageServiceConnection connection, AcknowledgementMethod acknowledgementMethod) {
		this.connection = connection;
		this.acknowledgementMethod = acknowledgementMethod;
	}

	public AcknowledgementMethod getAcknowledgementMethod() {
		return acknowledgementMethod;
	}

	public IMessageServiceConnection getConnection() {
		return connection;
	}

	@Override
	public String toString() {
		return "Message Service Session on " + getConnection();
	}

	public IMessage convertMessage(IMessage originalMessage) throws MessagingException
	{
		IMessage newMessage = null;

		// The order of the checks only matters for a message that implements more than one of
		// these interfaces: text wins over data, and data wins over receipt.
		if (originalMessage instanceof ITextMessage) {
			newMessage = createTextMessage();
		}
		else if (originalMessage instanceof IDataMessage) {
			newMessage = createDataMessage();
		}
		else if (originalMessage instanceof IReceipt) {
			newMessage = createReceiptMessage();
		}

		// A null original, or one of any other type, falls through with newMessage still null and
		// ends in the exception below. A factory method that returns null ends the same way.
		if (newMessage != null) {
			newMessage.initialise(originalMessage);
		}
		else {
			throw new MessagingException("UnsupportedMessageType", "The message " + originalMessage + " type is unsupported.");
		}

		return newMessage;
	}

	//
	//	Register and unregister a subscriber with JMX.
	protected void registerSubscriberMBean(String clientId, String queueName) {
		SubscriberMBeanMBean mbean = new SubscriberMBean(clientId, queueName);
		try {
			// For example, queue "orders" and client "c1" give
			// QueueManager->Subscriber->orders->c1. unregisterSubscriberMBean builds the same
			// string, so the two must change together.
			String mbeanName = "QueueManager" + "->" + "Subscriber" + "->" + queueName + "->" + clientId;
			IJMXMBeanServer mBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer(QUEUE_MANAGER_DOMAIN_NAME);

			// Removing any bean already under this name lets a repeated registration for the same
			// client and queue replace the old bean instead of registering under a name already in
			// use.
			if (mBeanServer.isRegistered(mbeanName)) {
				mBeanServer.unregisterMBean(mbeanName);
			}
			mBeanServer.registerMBean(mbean, mbeanName);
		}
		catch (JMXException e) {	
			// JMX failures are only logged and never rethrown, so callers never see them.
			logger.log(1000, "Failed to register mbean for message queue.", e);
		}
	}
	/**
	 * Does nothing when no bean is registered under the name, so it can be called twice or before
	 * registration.
	 */
	protected void unregisterSubscriberMBean(String clientId, String queueName) {
		try {
			String mbeanName = "QueueManager" + "->" + "Subscriber" + "->" + queueName + "->" + clientId;
			IJMXMBeanServer mBeanServer = JMXMBeanServerFactory.getInstance().getMBeanServer(QUEUE_MANAGER_DOMAIN_NAME);

			if (mBeanServer.isRegistered(mbeanName)) {
				mBeanServer.unregisterMBean(mbeanName);
			}
		}
		catch (JMXException e) {	
			logger.log(1000, "Failed to unregister mbean for message queue.", e);
		}
	}
}
