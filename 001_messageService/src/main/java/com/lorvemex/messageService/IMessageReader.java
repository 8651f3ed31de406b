package com.lorvemex.messageService;

import com.lorvemex.core.queues.IPollingQueueReader;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.message.IMessage;

/**
 * Polling reader whose messages must be acknowledged by id after they are handled.
 */
public interface IMessageReader<T extends IMessage> extends IPollingQueueReader<T> {

	/**
	 * Acknowledge the receipt of the message with the given message id.
	 * 
	 * @param messageId - the message id
	 * @throws QueueException
	 */
	public void acknowledge(long messageId) throws QueueException;
}
