/*
 * Reads messages from one named SFTP queue by handing every read and acknowledgement to the owning
 * SFTPMessageServiceSession, passing the queue name each time. Construction registers the queue
 * with the QueueManager singleton when it is not yet known locally, so the queue can be listed
 * before any traffic; a failed registration is only logged. The blocking reads are built on
 * read(): they poll it and sleep pollDelay milliseconds after each empty result. Count, status and
 * close give fixed answers and do not query the remote store.
 */
package com.lorvemex.messageService.sftp.queues;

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
import com.lorvemex.messageService.file.queues.FileMessageQueueReference;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.sftp.SFTPMessageServiceSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader for SFTP based message queues.
 */
public class SFTPMessageQueueReader implements IMessageReader<IMessage> {

	/**
	 * Identifier for this reader instance, taken from StringUtils.getVMID() when the object is
	 * created and returned by getQueueReaderID().
	 */
	private String queueReaderId = StringUtils.getVMID();
	private static Logger log = Logger.getLogger(SFTPMessageQueueReader.class.getName());
	private SFTPMessageServiceSession session = null;
	/**
	 * Milliseconds slept after each empty poll in both readWait variants; nothing in this class
	 * changes it.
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
	public SFTPMessageQueueReader(SFTPMessageServiceSession session, String queueName) throws MessagingException {
		this.queueName = queueName;
		this.session = session;

		try {
			// Automatically add this queue to the queue manager. This allows the system to report the presence of all 
			// available queues in the system. If they have not been accessed yet, they may not have been already registered.
			IQueueManager queueManager = QueueManager.getInstance();
			// Registration is skipped when testLocalQueue reports the name as already known, so
			// the reference is only added for queues the manager lacks.
			if (!queueManager.testLocalQueue(queueName)) {
				queueManager.addQueue(new FileMessageQueueReference(queueName, "SFTP"));
			}
		} catch (ManagerException e) {
			// Both failure kinds are logged at level 1000 and swallowed, so the constructor still
			// completes and reads still go to the session.
			log.log(1000, "Failed to register SFTP message queue :" + queueName);
		} catch (QueueException e) {
			log.log(1000, "Failed to register SFTP message queue :" + queueName);
		}
	}

	/**
	 * @see com.lorvemex.core.queues.IQueue#getQueueType()
	 */
	public String getQueueType() throws QueueException {
		return "SFTP";
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#acknowledge(long)
	 */
	@Override
	public void acknowledge(long messageId) throws QueueException {
		session.acknowledge(queueName, messageId);
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueReader#read()
	 */
	@Override
	public IMessage read() throws QueueException {
		IMessage message;
		try {
			// Any exception from the session, checked or runtime, is rethrown wrapped in a
			// MessagingException; a null result is returned as is, and the batch and waiting reads
			// treat it as an empty queue.
			message = session.read(queueName);
		} catch (Exception e) {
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
		// Reads one message at a time up to batchSize and stops at the first null. Example:
		// batchSize 5 with two waiting messages gives an array of length 2; a batchSize of 0 or
		// less gives an empty array.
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
		// Polls with no time limit until read() returns a message, so only an exception or an
		// interrupt during the sleep ends it early.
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
		// DateUtils.testTimeout decides from the start time, the current time and waitTimeMillis
		// when the wait is over, and null is returned then; because a full pollDelay sleep follows
		// each empty read before the next check, the wait can run past waitTimeMillis by up to one
		// poll interval.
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

	/**
	 * Always 0; the reader does not ask the session how many messages are waiting.
	 */
	public int getNumberQueuedItems() throws QueueException {
		return 0;
	}

	/**
	 * The queue id is the queue name itself.
	 */
	public String getQueueID() throws QueueException {
		return queueName;
	}

	public String getQueueName() throws QueueException {
		return queueName;
	}

	public String getQueueReaderID() throws QueueException {
		return queueReaderId;
	}

	/**
	 * Reported as running whatever the state of the session.
	 */
	public IQueue.Status getQueueStatus() throws QueueException {
		return IQueue.Status.RUNNING;
	}

	/**
	 * Notification callbacks are refused, so callers have to use the polling reads.
	 */
	public void setNotifyObject(Object notify) {
		throw new UnsupportedOperationException("Notification not supported for this queue type");
	}

}
