/*
 * Provides a message service session over an HTTP connection. Readers and writers are HTTP queue
 * objects bound to this session and a queue name; messages are created as plain data, zipped text
 * or receipt objects; subscription calls are passed on to the connection. Commit and rollback do
 * nothing, so any caller that commits or rolls back has no effect on work done through this
 * session.
 */
package com.lorvemex.messageService.HTTP;

import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceSession;
import com.lorvemex.messageService.HTTP.queues.HTTPMessageQueueReader;
import com.lorvemex.messageService.HTTP.queues.HTTPMessageQueueWriter;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.DataMessage;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.Receipt;
import com.lorvemex.messageService.message.ZippedTextMessage;

/**
 * A HTTP message session implementation
 *
 */
public class HTTPMessageServiceSession extends BaseMessageServiceSession implements IMessageServiceSession {

	/**
	 * Creates an HTTP message service session
	 */
	public HTTPMessageServiceSession(IMessageServiceConnection connection, AcknowledgementMethod acknowledgmentMethod) throws MessagingException {
		// The connection and acknowledgement method are kept by the base class; the subscription
		// methods later cast that connection to IHTTPMessageServiceConnection, so only such
		// connections support them.
		super(connection, acknowledgmentMethod);
	}

	/**
	 * See {@link ISession#getQueueReader(String)}
	 */
	public IMessageReader<IMessage> getQueueReader(String queueName) throws QueueException {
		// Each call builds a new reader bound to this session; nothing is cached per queue name.
		return new HTTPMessageQueueReader(this, queueName);
	}

	/**
	 * See {@link ISession#getQueueWriter(String)}
	 */
	public IMessageWriter<IMessage> getQueueWriter(String queueName) throws QueueException {
		// Like readers, a new writer is built on every call.
		return new HTTPMessageQueueWriter(this, queueName);
	}

	/**
	 * See {@link ISession#commit()}
	 */
	public void commit() throws MessagingException {}

	/**
	 * See {@link ISession#rollback()}
	 */
	public void rollback() throws MessagingException {}

	/**
	 * See {@link ISession#createDataMessage()}
	 */
	public IDataMessage createDataMessage() throws MessagingException {
		return new DataMessage();
	}

	/**
	 * See {@link ISession#createTextMessage()}
	 */
	public ITextMessage createTextMessage() throws MessagingException {
		// Text messages from this session are always the zipped kind.
		return new ZippedTextMessage();
	}

	/**
	 * See {@link ISession#createReceiptMessage()}
	 */
	public IReceipt createReceiptMessage() throws MessagingException {
		return new Receipt();
	}

	/**
	 * See {@link IMessageServiceSession#subscribeToQueue(String)}
	 */
	public void subscribeToQueue(String queueName) throws MessagingException {
		((IHTTPMessageServiceConnection)getConnection()).subscribeToQueue(queueName);
	}

	/**
	 * See {@link IMessageServiceSession#unsubscribeToQueue(String)}
	 */
	public void unsubscribeToQueue(String queueName) throws MessagingException {
		((IHTTPMessageServiceConnection)getConnection()).unsubscribeToQueue(queueName);
	}
}
