package com.lorvemex.messageService.sftp.queues;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.queues.FileMessageQueueReference;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.sftp.SFTPMessageServiceSession;

/**
 * Writer for SFTP based message queues.
 */
public class SFTPMessageQueueWriter implements IMessageWriter<IMessage> {

	private String queueWriterId = StringUtils.getVMID();
	private static Logger log = Logger.getLogger(SFTPMessageQueueWriter.class.getName());
	private SFTPMessageServiceSession session = null;
	private String queueName = null;

	/**
	 * Constructor.
	 * 
	 * @param session The session that owns this queue writer.
	 * @param queueName The name of the queue.
	 * @throws MessagingException
	 */
	public SFTPMessageQueueWriter(SFTPMessageServiceSession session, String queueName) throws MessagingException {
		this.queueName = queueName;
		this.session = session;

		try {
			// Automatically add this queue to the queue manager. This allows the system to report the presence of all 
			// available queues in the system. If they have not been accessed yet, they may not have been already registered.
			IQueueManager queueManager = QueueManager.getInstance();
			// The queue is registered only when it is unknown locally, the same check the reader
			// makes.
			if (!queueManager.testLocalQueue(queueName)) {
				queueManager.addQueue(new FileMessageQueueReference(queueName, "SFTP"));
			}
		} catch (ManagerException e) {
			// A failed registration is only logged at level 1000. The constructor still completes
			// and the writer stays usable.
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
	 * @see com.lorvemex.core.queues.IQueueWriter#write(java.lang.Object)
	 */
	@Override
	public void write(IMessage message) throws QueueException {
		// A message with an empty destination is routed to this writer's queue. One that already
		// names a destination keeps it, so it may end up on a different queue. The caller's
		// message object is changed in place.
		if (StringUtils.isEmpty(message.getDestination())) {
			message.setDestination(getQueueName());
		}
		session.write(message);
	}

	/**
	 * @see com.lorvemex.core.queues.IQueueWriter#write(java.lang.Object[])
	 */
	@Override
	public void write(IMessage[] messages) throws QueueException {
		// Messages go to the session one at a time. If one throws, those before it in the array
		// have already been passed to session.write.
		for (IMessage message : messages) {
			if (StringUtils.isEmpty(message.getDestination())) {
				message.setDestination(getQueueName());
			}
			session.write(message);
		}
	}

	/**
	 * Unused methods.
	 */
	@Override
	public int getNumberQueuedItems() throws QueueException {
		// This always reports 0, whatever is queued.
		return 0;
	}

	public String getQueueID() throws QueueException {
		return queueName;
	}

	public String getQueueName() throws QueueException {
		return queueName;
	}

	public IQueue.Status getQueueStatus() throws QueueException {
		return IQueue.Status.RUNNING;
	}

	public String getQueueWriterID() throws QueueException {
		return queueWriterId;
	}

	public void close() throws QueueException {
	}

}
