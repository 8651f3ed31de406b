package com.lorvemex.messageService.file.queues;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.managers.IQueueManager;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceSession;
import com.lorvemex.messageService.message.IMessage;

/**
 * Writer for file based message queues.
 *
 */
public class FileMessageQueueWriter implements IMessageWriter<IMessage> {

	/**
	 * Each writer gets its own id, separate from the queue name it reports as its queue id.
	 */
	private String queueWriterId = StringUtils.getVMID();
	private static Logger log = Logger.getLogger(FileMessageQueueWriter.class.getName());
	private FileMessageServiceSession session = null;
	private String queueName = null;

	/**
	 * Constructor.
	 * 
	 * @param session The session that owns this queue writer.
	 * @param queueName The name of the queue.
	 * @throws MessagingException
	 */
	public FileMessageQueueWriter(FileMessageServiceSession session, String queueName) throws MessagingException {
		this.queueName = queueName;
		this.session = session;

		try {
			// Automatically add this queue to the queue manager. This allows the system to report the presence of all 
			// available queues in the system. If they have not been accessed yet, they may not have been already registered.
			
			IQueueManager queueManager = QueueManager.getInstance();
			
			// Same registration as the reader: added only when absent, so either side may be first
			// to register the queue.
			if (!queueManager.testLocalQueue(queueName)) {
				queueManager.addQueue(new FileMessageQueueReference(queueName, "FILE"));
			}
		} catch (ManagerException e) {
			// Failure to register is logged and the writer is still usable.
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
	 * @see com.lorvemex.core.queues.IQueueWriter#write(java.lang.Object)
	 */
	@Override
	public void write(IMessage message) throws QueueException {
		
		// A message with no destination is sent to this writer's queue; one already addressed
		// elsewhere keeps its destination and is written there.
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
		// Each message is written on its own, so a failure part way leaves the earlier ones
		// already handed to the session. A null array throws NullPointerException.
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
