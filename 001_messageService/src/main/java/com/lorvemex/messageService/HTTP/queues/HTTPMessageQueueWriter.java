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
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IMessage;

/**
 * Implementation of a message queue Writer operating on top of HTTP protocol
 **/
public class HTTPMessageQueueWriter implements IMessageWriter<IMessage>
{
	/**
	 * Each writer gets its own ID from StringUtils.getVMID(), while getQueueID returns the queue
	 * name.
	 */
	private String queueWriterId = StringUtils.getVMID();
	private static Logger log = Logger.getLogger(HTTPMessageQueueWriter.class.getName());
	private HTTPMessageServiceSession session = null;
	private String queueName = null;

	/**
	 * Constructor
	 *
	 * @param session The message service session that owns the writer
	 * @param queue   The queue to write to.
	 * @throws MessagingException
	 */
	public HTTPMessageQueueWriter(HTTPMessageServiceSession session, String queue) throws MessagingException
	{
		queueName = queue;
		this.session = session;

		// Registration failures are only logged, so the writer is still usable for sending.
		try
		{
			//add to local queue list , so that queue description info can be retrieved by enquirers
			IQueueManager queueMan = QueueManager.getInstance();
			// The test comes first so that a reader and a writer on the same queue register it
			// only once.
			if (queueMan.testLocalQueue(queue) == false)
			{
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
	 * Close the queue Writer and free up any resources.
	 *
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueueWriter#close()
	 */
	public void close() throws QueueException
	{
	}

	/**
	 * Get the number of messages waiting to be sent from the queue.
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
	 * Get the Queue ID for the queue the writer is processing.
	 *
	 * @return Queue ID of the queue to act upon
	 * @throws QueueException
	 */
	public String getQueueID() throws QueueException
	{
		// The queue name doubles as the queue ID, unlike getQueueWriterID.
		return queueName;
	}

	/**
	 * Get the name of the queue that is being written to
	 *
	 * @return the name of the queue
	 * @throws QueueException
	 */
	public String getQueueName() throws QueueException
	{
		return queueName;
	}


	/**
	 * Get the status of the queue writer
	 *
	 * @return the status of the queue writer
	 * @throws QueueException
	 */
	public IQueue.Status getQueueStatus() throws QueueException
	{
		//could ping the server to see of the Rest is up ?
		return IQueue.Status.RUNNING;
	}

	/**
	 * Get the ID of the queue writer
	 *
	 * @return the ID of the queue writer
	 * @throws QueueException
	 */
	public String getQueueWriterID() throws QueueException
	{
		return queueWriterId;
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
	 * Write a single message to the queue.
	 *
	 * @param message the message to write
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueueWriter#write(java.lang.Object)
	 */
	public void write(IMessage message) throws QueueException
	{
		// The connection is fetched before the message is checked, so a wrong connection type
		// fails before the message is changed.
		IHTTPMessageServiceConnection httpConnection = (IHTTPMessageServiceConnection) session.getConnection();
		// A destination already set on the message is kept; only an empty one defaults to this
		// queue, and that changes the caller's message object.
		if (StringUtils.isEmpty(message.getDestination()))
		{
			message.setDestination(getQueueName());
		}
		httpConnection.sendMessage(message);
	}

	/**
	 * Write a batch of messages to the queue.
	 *
	 * @param messages the messages to write
	 * @throws QueueException
	 */
	public void write(IMessage[] messages) throws QueueException
	{
		IHTTPMessageServiceConnection httpConnection = (IHTTPMessageServiceConnection) session.getConnection();
		// Messages are sent one at a time, so a failure part way leaves the earlier messages
		// already sent. A null array throws NullPointerException.
		for (IMessage message : messages)
		{
			if (StringUtils.isEmpty(message.getDestination()))
			{
				message.setDestination(getQueueName());
			}
			httpConnection.sendMessage(message);
		}
	}
}
