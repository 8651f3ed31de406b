/*
 * Wraps one JMS Session created from an opened JMSMessageServiceConnection and hands out JMS queue
 * readers and writers bound to this session. The session is transacted or not according to the
 * connection's transactionalSessionsSupported setting, and commit and rollback act only on a
 * transacted session. Subscribe and unsubscribe manage durable topic subscriptions named after the
 * queue.
 */
package com.lorvemex.messageService.JMS;

import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceSession;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.JMS.queues.JMSQueueReader;
import com.lorvemex.messageService.JMS.queues.JMSQueueWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.DataMessage;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.Receipt;
import com.lorvemex.messageService.message.TextMessage;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * JMS message service session
 */
public class JMSMessageServiceSession extends BaseMessageServiceSession implements IJMSMessageServiceSession
{
	private Session session = null;

	private static Logger log = Logger.getLogger(JMSMessageServiceSession.class);

	public JMSMessageServiceSession(IMessageServiceConnection connection, AcknowledgementMethod acknowledgmentMethod) throws MessagingException
	{
		super(connection, acknowledgmentMethod);

		// For any other connection type no JMS session is created, and session stays null.
		if (connection instanceof JMSMessageServiceConnection)
		{
			try
			{
				log.log(300, "Creating JMS Session");
				JMSMessageServiceConnection jmsConnection;
				jmsConnection = (JMSMessageServiceConnection) connection;

				boolean transacted = jmsConnection.getJMSSessionTransactionSupport();
				// The connection must already be open, because getJMSConnection reads the delegate
				// created in open(). The JMS acknowledge mode is fixed at AUTO_ACKNOWLEDGE
				// whatever method was passed in, and JMS ignores that mode when transacted is
				// true.
				session = jmsConnection.getJMSConnection().createSession(transacted, Session.AUTO_ACKNOWLEDGE);
			}
			catch (JMSException e)
			{
				throw new MessagingException(e);
			}
		}
	}

	/**
	 * Each call builds a new reader bound to this session; nothing is cached.
	 */
	public IMessageReader<IMessage> getQueueReader(String queue) throws QueueException
	{
		return new JMSQueueReader(this, queue);
	}

	public IMessageWriter<IMessage> getQueueWriter(String queue) throws QueueException
	{
		return new JMSQueueWriter(this, queue);
	}

	public void commit() throws MessagingException
	{
		try
		{
			log.log(300, "Committing JMS Session");
			// A non-transacted session has nothing to commit, so in that case the call only logs.
			if (session.getTransacted())
			{
				session.commit();
			}
		}
		catch (JMSException e)
		{
			throw new MessagingException(e);
		}
	}

	public void rollback() throws MessagingException
	{
		try
		{
			log.log(300, "Rolling back JMS Session");
			// As with commit, rollback does nothing beyond logging when the session is not
			// transacted.
			if (session.getTransacted())
			{
				session.rollback();
			}
		}
		catch (JMSException e)
		{
			throw new MessagingException(e);
		}
	}

	@Override
	public IDataMessage createDataMessage() throws MessagingException
	{
		return new DataMessage();
	}

	@Override
	public ITextMessage createTextMessage() throws MessagingException
	{
		return new TextMessage();
	}

	@Override
	public IReceipt createReceiptMessage() throws MessagingException
	{
		return new Receipt();
	}

	@Override
	public void subscribeToQueue(String queueName) throws MessagingException
	{
		try
		{
			// Only a session that is not a QueueSession treats the name as a topic; on a
			// QueueSession the call does nothing.
			if (!(session instanceof QueueSession))
			{
				Topic topic = session.createTopic(queueName);
				// The queue name is the subscription name, as in unsubscribeToQueue and the reader, so
				// one client keeps a subscription per topic.
				TopicSubscriber subs = session.createDurableSubscriber(topic, queueName);
				// Closing the subscriber leaves the durable subscription registered with the
				// provider, so later messages are kept until a reader attaches under that name.
				subs.close();
			}
		}
		catch (Exception e)
		{
			throw new MessagingException(e);
		}
	}

	@Override
	public void unsubscribeToQueue(String queueName) throws MessagingException
	{
		try
		{
			if (!(session instanceof QueueSession))
			{
				// Removes the durable subscription created in subscribeToQueue; JMS rejects this
				// while a subscriber is still active on it.
				session.unsubscribe(queueName);
			}
		}
		catch (Exception e)
		{
			throw new MessagingException(e);
		}
	}

	@Override
	public Session getJMSSession()
	{
		return session;
	}
}
