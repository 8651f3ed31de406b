package com.lorvemex.messageService.flatfile;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;

/**
 * A batching flat file message service connection.
 */
public class BatchingFlatFileMessageServiceConnection extends FlatFileMessageServiceConnection {
	
	private static final String PROPERTY_CSV_FILE_HAS_HEADER = "csvFileHasHeader";
	private boolean csvFileHasHeader;
	
	/**
	 * @param clientId The client identifier for the connection.
	 * @param reference The endpoint reference for the connection.
	 */
	public BatchingFlatFileMessageServiceConnection(String clientId, IQueueProviderEndpointReference reference) {
		super(clientId, reference);
		
		// Defaults to false, so leading lines are kept unless the endpoint sets csvFileHasHeader.
		csvFileHasHeader = reference.getBooleanProperty(PROPERTY_CSV_FILE_HAS_HEADER, false);
	}

	/**
	 * @see com.lorvemex.messageService.flatfile.FlatFileMessageServiceConnection#createSession()
	 */
	protected IMessageServiceSession createSession() throws QueueException {
		// Sessions from this path are always auto-acknowledge; getSession lets the caller choose.
		return new BatchingFlatFileMessageServiceSession(this, AcknowledgementMethod.AUTO_ACKNOWLEDGE, isCsvFileHasHeader(), getOutputExtension());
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
		// Passes the header flag and the inherited output extension so every batch session uses
		// this endpoint's settings.
		return new BatchingFlatFileMessageServiceSession(this, acknowledgementMethod, isCsvFileHasHeader(), getOutputExtension());
	}

	/**
	 * @return the csvFileHasHeader
	 */
	public boolean isCsvFileHasHeader() {
		return csvFileHasHeader;
	}

	/**
	 * @see com.lorvemex.messageService.file.FileMessageServiceConnection#toString()
	 */
	public String toString() {
		return "Batching Flat File Message Service Connection";
	}

}
