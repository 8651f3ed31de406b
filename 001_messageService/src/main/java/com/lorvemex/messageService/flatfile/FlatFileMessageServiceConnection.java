package com.lorvemex.messageService.flatfile;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceConnection;

/**
 * A flat file message service connection.
 */
public class FlatFileMessageServiceConnection extends FileMessageServiceConnection {
	
	private static final String PROPERTY_OUTPUT_EXTENSION = "outputExtension";
	private String outputExtension;
	
	/**
	 * @param clientId The client identifier for the connection.
	 * @param reference The endpoint reference for the connection.
	 */
	public FlatFileMessageServiceConnection(String clientId, IQueueProviderEndpointReference reference) {
		super(clientId, reference);
		
		// Defaults to "txt" when the endpoint has no outputExtension property.
		outputExtension = reference.getProperty(PROPERTY_OUTPUT_EXTENSION, "txt");
	}

	/**
	 * @see com.lorvemex.messageService.file.FileMessageServiceConnection#createSession()
	 */
	protected IMessageServiceSession createSession() throws QueueException {
		// Note: flat file messages are always auto-acknowledge
		return new FlatFileMessageServiceSession(this, AcknowledgementMethod.AUTO_ACKNOWLEDGE, getOutputExtension());
	}
	
	/**
	 * Create a new message service session based on the specified connection.
	 *
	 * @param acknowledgementMethod
	 *            The acknowledgement method used by the session.
	 * @return The new session.
	 * @exception MessagingException
	 *                Thrown if a messaging exception occurs.
	 */
	public IMessageServiceSession getSession(AcknowledgementMethod acknowledgementMethod) throws MessagingException {
		// Unlike createSession, the acknowledgement method here comes from the caller.
		return new FlatFileMessageServiceSession(this, acknowledgementMethod, getOutputExtension());
	}

	/**
	 * @return the outputExtension
	 */
	public String getOutputExtension() {
		return outputExtension;
	}

	/**
	 * @see com.lorvemex.messageService.file.FileMessageServiceConnection#toString()
	 */
	public String toString() {
		return "Flat File Message Service Connection";
	}

}
