/*
 * Gives the QueueManager a named entry for a file queue without exposing any readers, writers or
 * listeners of its own. It keeps a generated ID, the given name and type, and a status that starts
 * as RUNNING. destroy is the only call that changes status.
 */
package com.lorvemex.messageService.file.queues;

import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.IQueueInformation;
import com.lorvemex.core.queues.IQueueListener;
import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.message.IMessage;

/**
 * A bridging reference between the file message queues and queue manager.
 */
public class FileMessageQueueReference implements IQueue<IMessage> {

	/**
	 * Generated per instance, so it differs from the queue name that readers and writers return as
	 * their ID.
	 */
	private String queueId = StringUtils.getVMID();
	private String queueName = "";
	private IQueue.Status status = IQueue.Status.RUNNING;
	private String queueType = "";

	
	public FileMessageQueueReference(String queueName, String queueType) {
		this.queueName = queueName;
		this.queueType = queueType;
	}
	

	public String addListener(IQueueListener listener) throws QueueException {
		// Unused method
		return null;
	}

	public void clear() throws QueueException {
		// Unused method		
	}

	public void destroy() throws QueueException {
		// Only marks the entry; no files or session state are touched.
		status = IQueue.Status.DESTROYED;
	}

	@Override
	public String getQueueID() throws QueueException {
		return queueId;
	}

	public String getQueueName() throws QueueException {
		return queueName;
	}

	public IQueue.Status getQueueStatus() throws QueueException {
		return status;
	}

	public String getQueueType() throws QueueException {
		return queueType;
	}

	public IQueueReader<IMessage> getReader() throws QueueException {
		// Readers must be created through a message service session, so asking the reference for
		// one always fails.
		throw new QueueException("CouldNotGetReader", "Message queue readers must be managed in a message service session.");
	}

	public IQueueWriter<IMessage> getWriter() throws QueueException {
		throw new QueueException("CouldNotGetWriter", "Message queue writers must be managed in a message service session.");
	}

	public void removeAllListeners() throws QueueException {
		// Unused method		
	}

	/**
	 * Listener, reader and writer removal always report false because this reference never holds
	 * any.
	 */
	public boolean removeListener(String listenerID) throws QueueException {
		// Unused method		
		return false;
	}

	public boolean removeReader(String readerID) throws QueueException {
		// Unused method		
		return false;
	}

	public boolean removeWriter(String writerID) throws QueueException {
		// Unused method		
		return false;
	}

	/**
	 * Changes only this entry's name; readers and writers keep the name they were built with.
	 */
	public void setQueueName(String queueName) throws QueueException {
		this.queueName = queueName;
	}

	public IQueueInformation getQueueInformation() throws QueueException {
		// Callers must handle null, as no queue information is tracked here.
		return null;
	}
	
}
