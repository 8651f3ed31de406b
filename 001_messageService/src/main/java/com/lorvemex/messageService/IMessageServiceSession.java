/*
 * Declares the session contract layered on transactional queue sessions. It covers access to the
 * owning connection and acknowledgement mode, factories for each message kind, conversion between
 * message implementations, and subscribing to and unsubscribing from queues by name.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.queues.connection.ITransactionalQueueSession;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;

/**
 * Interface for a session between this processor and the message service.
 */
public interface IMessageServiceSession extends
	ITransactionalQueueSession
{
	public IMessageServiceConnection getConnection();
	public AcknowledgementMethod getAcknowledgementMethod();

	/**
	 * BaseMessageServiceSession implements this by calling the matching create method and
	 * initialising the new message from the original.
	 */
	public IMessage convertMessage(IMessage originalMessage) throws MessagingException;
	public ITextMessage createTextMessage() throws MessagingException;
	public IDataMessage createDataMessage() throws MessagingException;
	public IReceipt createReceiptMessage() throws MessagingException;
	public void subscribeToQueue(String queueName) throws MessagingException;
	public void unsubscribeToQueue(String queueName) throws MessagingException;
}
