/*
 * Reads messages from one named file queue by handing each call to the owning
 * FileMessageServiceSession under that queue name. The constructor also registers a
 * FileMessageQueueReference with the shared QueueManager so the queue is listed before anything
 * else touches it. Single reads, batches and the two waiting reads all go through session.read;
 * the waiting variants poll it, sleeping pollDelay between empty results.
 */
package com.lorvemex.messageService.file.queues;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceSession;
import com.lorvemex.messageService.message.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader for file based message queues.
 */
public class FileMessageQueueReader implements IMessageReader<IMessage> {

	/**
	 * Generated once per reader instance, so two readers on the same queue report different reader
	 * IDs.
	 */
	private String queueReaderId = StringUtils.getVMID();
	private static Logger log = Logger.getLogger(FileMessageQueueReader.class.getName());
	private FileMessageServiceSession session = null;
	/**
	 * Sleep in milliseconds between empty polls in both readWait variants.
	 */
	private long pollDelay = 1000L;
	private String queueName = null;

	/**
	 * Constructor with parameters.
	 * 
	 * @param session The session that owns this queue reader.
	 * @param queueName The name of the queue.
	 * @throws MessagingException
	 */
	public FileMessageQueueReader(FileMessageServiceSession session, String queueName) throws MessagingException {
		this.queueName = queueName;
		this.session = session;

		try {
			// Automatically add this queue to the queue manager. This allows the system to report the presence of all 
			// available queues in the system. If they have not been accessed yet, they may not have been already registered.
			
			IQueueManager queueManager = QueueManager.getInstance();
			
			// Registration is skipped when the manager already knows the queue, so building many
			// readers for one name adds a single reference.
			if (!queueManager.testLocalQueue(queueName)) {
				queueManager.addQueue(new FileMessageQueueReference(queueName, "FILE"));
			}
		} catch (ManagerException e) {
			// Registration failures are only logged; the constructor still completes and the
			// reader can read.
			log.log(1000, "Failed to register File message queue :" + queueName);
		} catch (QueueException e) {
			log.log(1000, "Failed to register File message queue :" + queueName);
		}
	}

	/**
	 * @see com.lorvemex.core.queues.IQueue#getQueueType()
	 */
	public String getQueueType() throws QueueException {
		return "FILE";
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#acknowledge(long)
	 */
	@Override
	public void acknowledge(long messageId) throws QueueException {
		// Acknowledgement is keyed by queue name and message ID, so it must go through the same
		// session that read the message.
		session.acknowledge(queueName, messageId);
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#read()
	 */
	@Override
	public IMessage read() throws QueueException {
		IMessage message;
		try {
			message = session.read(queueName);
		} catch (Exception e) {
			// Any exception from the session, unchecked ones included, is rethrown wrapped in a
			// MessagingException.
			throw new MessagingException(e);
		}
		return message;
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#readBatch(int)
	 */
	@Override
	public IMessage[] readBatch(int batchSize) throws QueueException {
		List<IMessage> messages = new ArrayList<>();
		// Stops at the first null, so the array holds 0 to batchSize messages; a batchSize of zero
		// or less gives an empty array. Unlike read(), session exceptions here propagate
		// unwrapped.
		for (int i = 0; i < batchSize; i++) {
			IMessage message = session.read(queueName);
			if (message == null) {
				break;
			} else {
				messages.add(message);
			}
		}
		return messages.toArray(new IMessage[0]);
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#readWait()
	 */
	@Override
	public IMessage readWait() throws QueueException, InterruptedException {
		IMessage data = null;

		// Blocks until a message arrives; an interrupt during the sleep ends the wait with
		// InterruptedException.
		while (data == null) {
			data = read();
			if (data == null) {
				Thread.sleep(pollDelay);
			}
		}
		return data;
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#readWait(int)
	 */
	@Override
	public IMessage readWait(int waitTimeMillis) throws QueueException, InterruptedException {
		long startTime = System.currentTimeMillis();
		IMessage data = null;

		// The timeout is checked only before each read, so a wait can overrun by up to one
		// pollDelay; with 2500 ms and polls at 0, 1000 and 2000, null returns after the sleep
		// ending near 3000.
		while (data == null && !DateUtils.testTimeout(startTime, System.currentTimeMillis(), waitTimeMillis) ) {
			data = read();
			if (data == null) {
				Thread.sleep(pollDelay);
			}
		}
		return data;
	}

	/**
	 * Not used methods.
	 */
	public void close() throws QueueException {
	}

	public int getNumberQueuedItems() throws QueueException {
		return 0;
	}

	public String getQueueID() throws QueueException {
		// The queue ID is the queue name, not the generated queueReaderId.
		return queueName;
	}

	public String getQueueName() throws QueueException {
		return queueName;
	}

	public String getQueueReaderID() throws QueueException {
		return queueReaderId;
	}

	public IQueue.Status getQueueStatus() throws QueueException {
		return IQueue.Status.RUNNING;
	}

	public void setNotifyObject(Object notify) {
		// Callers must poll with read or readWait instead of registering for notification.
		throw new UnsupportedOperationException("Notification not supported for this queue type");
	}

}
