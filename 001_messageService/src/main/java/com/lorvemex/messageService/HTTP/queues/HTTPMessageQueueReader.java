package com.lorvemex.messageService.HTTP.queues;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.HTTP.HTTPMessageServiceSession;
import com.lorvemex.messageService.HTTP.IHTTPMessageServiceConnection;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IMessage;

/**
 * Implementation of a message queue reader operating on top of HTTP protocol
 **/
public class HTTPMessageQueueReader implements IMessageReader<IMessage>
{
	/**
	 * Each reader gets its own ID from StringUtils.getVMID(), separate from the queue name that
	 * getQueueID returns.
	 */
	private String queueReaderId = StringUtils.getVMID();
	private static Logger log = Logger.getLogger(HTTPMessageQueueReader.class.getName());
	private HTTPMessageServiceSession session = null;
	private String queueName = null;

	/**
	 * Constructor
	 *
	 * @param session The message service session that owns the reader
	 * @param queue   The queue to read from.
	 * @throws MessagingException
	 */
	public HTTPMessageQueueReader(HTTPMessageServiceSession session, String queue) throws MessagingException
	{
		queueName = queue;
		this.session = session;

		// Registration failures are only logged, so the reader is still built and reads go to the
		// remote queue even when the local entry is missing.
		try
		{
			//add to local queue list , so that queue description info can be retrieved by enquirers
			IQueueManager queueMan = QueueManager.getInstance();
			// The test comes first so that a second reader or writer on the same queue does not
			// register it again.
			if (queueMan.testLocalQueue(queue) == false)
			{
				// The reference is tagged "HTTP" to match getQueueType, so enquirers see the same
				// type whichever side registered it.
				queueMan.addQueue(new HTTPMessageQueueReference(queue, "HTTP"));
			}
		}
		catch (ManagerException e)
		{
			log.log(1000, "Failed to register HTTP message queue :" + queue);
		}
		catch (QueueException e)
		{
			log.log(1000, "Failed to register HTTP message queue :" + queue);
		}
	}

	/**
	 * Get the type of Message Queue. The types depend on the message service in use - e.g JMS, HTTP, REST.
	 *
	 * @return the Type of Message Queue
	 * @throws QueueException
	 */
	public String getQueueType() throws QueueException
	{
		return "HTTP";
	}

	/**
	 * Acknowledge a message that has been read from the queue
	 *
	 * @param messageID Internal ID of the message to acknowledge
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueueReader#acknowledge(long)
	 */
	public void acknowledge(long messageID) throws QueueException
	{
		// The session must hold an IHTTPMessageServiceConnection; any other connection type fails
		// here with a ClassCastException.
		IHTTPMessageServiceConnection httpConnection = (IHTTPMessageServiceConnection) session.getConnection();
		httpConnection.sendAck(getQueueName(), messageID);
	}

	/**
	 * Close the queue reader and free up any resources.
	 *
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueueReader#close()
	 */
	public void close() throws QueueException
	{
	}

	/**
	 * Get the number of messages waiting to be processed in the queue.
	 *
	 * @return the number of messages queued
	 * @throws QueueException
	 */
	public int getNumberQueuedItems() throws QueueException
	{
		//could try to read a number of messages ?
		return 0;
	}

	/**
	 * Get the Queue ID for the queue the reader is processing.
	 *
	 * @return Queue ID of the queue to act upon
	 * @throws QueueException
	 */
	public String getQueueID() throws QueueException
	{
		// The queue name doubles as the queue ID, unlike getQueueReaderID, which returns the
		// generated VMID.
		return queueName;
	}

	/**
	 * Get the name of the queue that is being read from
	 *
	 * @return the name of the queue
	 * @throws QueueException
	 */
	public String getQueueName() throws QueueException
	{
		return queueName;
	}

	/**
	 * Get the ID of this queue Reader.
	 *
	 * @return the queue reader ID
	 * @throws QueueException
	 */
	public String getQueueReaderID() throws QueueException
	{
		return queueReaderId;
	}

	/**
	 * Get the status of the queue reader
	 *
	 * @return the status of the queue reader
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueueReader#getQueueStatus()
	 */
	public IQueue.Status getQueueStatus() throws QueueException
	{
		//could ping the server to see of the Rest is up ?
		return IQueue.Status.RUNNING;
	}

	/**
	 * Read a single message from the queue
	 *
	 * @return the message that has been read
	 * @throws QueueException
	 */
	public IMessage read() throws QueueException
	{
		try
		{
			// Any failure, including a wrong connection type, is wrapped in a MessagingException,
			// so callers only see QueueException subtypes.
			IHTTPMessageServiceConnection httpConnection = (IHTTPMessageServiceConnection) session.getConnection();
			return httpConnection.readMessage(getQueueName());
		}
		catch (Exception e)
		{
			throw new MessagingException(e);
		}
	}

	/**
	 * Read a batch of messages
	 *
	 * @param messages the maximum number of messages to read
	 * @return the array of messages that have been read
	 * @throws QueueException
	 */
	public IMessage[] readBatch(int messages) throws QueueException
	{
		//TODO
		return null;
	}

	/**
	 * Wait until there is a message to read
	 *
	 * @return the message that has been read.
	 * @throws QueueException
	 * @throws InterruptedException
	 */
	public IMessage readWait() throws QueueException, InterruptedException
	{
		try
		{
			// This makes the same single readMessage call as read(); nothing here loops or waits
			// for a message to arrive.
			IHTTPMessageServiceConnection httpConnection = (IHTTPMessageServiceConnection) session.getConnection();
			return httpConnection.readMessage(getQueueName());
		}
		catch (Exception e)
		{
			throw new MessagingException(e);
		}
	}

	/**
	 * Wait for length of time until there is a message to read
	 *
	 * @return the message that has been read.
	 * @throws QueueException
	 * @throws InterruptedException
	 */
	public IMessage readWait(int millisecondsWait) throws QueueException, InterruptedException
	{
		try
		{
			// millisecondsWait is not passed on, so the wait time depends only on how readMessage
			// behaves.
			IHTTPMessageServiceConnection httpConnection = (IHTTPMessageServiceConnection) session.getConnection();
			return httpConnection.readMessage(getQueueName());
		}
		catch (Exception e)
		{
			throw new MessagingException(e);
		}
	}

	/**
	 * Set a notification object to be used when read is called
	 *
	 * @param obj reference to an object to be notified on
	 * @see com.lorvemex.core.queues.IQueueReader#setNotifyObject(java.lang.Object)
	 */
	public void setNotifyObject(Object obj)
	{
		//TODO will need to use async message service API or web sockets
		throw new UnsupportedOperationException("Notification not supported for this queue type");
	}
}
