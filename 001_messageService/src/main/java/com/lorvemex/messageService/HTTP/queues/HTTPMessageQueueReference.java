package com.lorvemex.messageService.HTTP.queues;

import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.IQueueInformation;
import com.lorvemex.core.queues.IQueueListener;
import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.message.IMessage;

/**
 * HTTP Queue reference
 **/
public class HTTPMessageQueueReference implements IQueue<IMessage>
{
	/**
	 * The queue ID is generated per instance, so two references to the same queue name have
	 * different IDs.
	 */
	private String queueId = StringUtils.getVMID();
	private String queueName = "";
	/**
	 * The status starts as RUNNING and changes only when destroy() sets DESTROYED.
	 */
	private Status status = Status.RUNNING;
	private String queueType = "";

	/**
	 * HTTP Message Queue Reference
	 *
	 * @param queueName name of queue
	 * @param queueType Message queue type e.g. JMS
	 **/
	public HTTPMessageQueueReference(String queueName, String queueType)
	{
		this.queueName = queueName;
		this.queueType = queueType;
	}

	/**
	 * Add a listener to the queue
	 *
	 * @param listener The listener to add
	 * @return the ID of the listener
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueue#addListener(com.lorvemex.core.queues.IQueueListener)
	 */
	public String addListener(IQueueListener listener) throws QueueException
	{
		// No listener is registered; callers get null back instead of a listener ID.
		return null;
	}

	/**
	 * Equivalent of queue drain
	 *
	 * @throws QueueException
	 * @see com.lorvemex.core.queues.IQueue#clear()
	 */
	public void clear() throws QueueException
	{
	}

	/**
	 * Destroy the queue
	 *
	 * @throws QueueException
	 */
	public void destroy() throws QueueException
	{
		// Only the local status flag changes; no remote call is made.
		status = Status.DESTROYED;
	}

	/**
	 * Always returns null, so callers must handle a missing IQueueInformation.
	 */
	public IQueueInformation getQueueInformation() throws QueueException
	{
		return null;
	}

	/**
	 * Get the ID of the queue
	 *
	 * @return the ID of the queue
	 * @throws QueueException
	 */
	public String getQueueID() throws QueueException
	{
		return queueId;
	}

	/**
	 * Get the Name of the queue
	 *
	 * @return the name of the queue
	 * @throws QueueException
	 */
	public String getQueueName() throws QueueException
	{
		return queueName;
	}

	/**
	 * Get the status of the queue
	 *
	 * @return the status of the queue
	 * @throws QueueException
	 */
	public Status getQueueStatus() throws QueueException
	{
		return status;
	}

	/**
	 * Get the type of Message Queue. The types depend on the message service in use - e.g JMS, HTTP, REST.
	 *
	 * @return the Type of Message Queue
	 * @throws QueueException
	 */
	public String getQueueType() throws QueueException
	{
		return queueType;
	}

	/**
	 * Get a reference to a queue reader. The reader may be created when this method is called or a reference to an
	 * existing queue reader returned.
	 *
	 * @return an Queue reader for this queue
	 * @throws QueueException
	 */
	public IQueueReader<IMessage> getReader() throws QueueException
	{
		// Readers are created through the message service session instead, which holds the
		// connection that reads use.
		throw new QueueException("CouldNotGetReader", "Message queue readers must be managed in a message service session.");
	}

	/**
	 * Get a reference to a queue writer. The writer may be created when this method is called or a reference to an
	 * existing queue writer returned.
	 *
	 * @return an Queue writer for this queue
	 * @throws QueueException
	 */
	public IQueueWriter<IMessage> getWriter() throws QueueException
	{
		// Writers are created through the message service session instead, which holds the
		// connection that sends use.
		throw new QueueException("CouldNotGetWriter", "Message queue writers must be managed in a message service session.");
	}

	/**
	 * Remove all the listeners from the queue
	 *
	 * @throws QueueException
	 */
	public void removeAllListeners() throws QueueException
	{
	}

	/**
	 * Remove a Queue Listener
	 *
	 * @param listenerID ID of the listener to remove
	 * @return true if removal was successful.
	 * @throws QueueException
	 */
	public boolean removeListener(String listenerID) throws QueueException
	{
		// This is always false because listeners are never stored.
		return false;
	}

	/**
	 * Remove the Queue Reader
	 *
	 * @param readerID ID of the reader to remove
	 * @return true if removal was successful.
	 * @throws QueueException
	 */
	public boolean removeReader(String readerID) throws QueueException
	{
		// This is always false because this reference never tracks readers.
		return false;
	}

	/**
	 * Remove the Queue Writer
	 *
	 * @param writerID ID of the writer to remove
	 * @return true if removal was successful.
	 * @throws QueueException
	 */
	public boolean removeWriter(String writerID) throws QueueException
	{
		// This is always false because this reference never tracks writers.
		return false;
	}

	/**
	 * Set the queue name
	 *
	 * @param queueName the new queue name.
	 * @throws QueueException
	 */
	public void setQueueName(String queueName) throws QueueException
	{
		// The queue ID does not change when the name is renamed.
		this.queueName = queueName;
	}
}
