/*
 * Connects to a file-backed message service, passing the client id and endpoint reference up to
 * the base connection and producing file sessions on request. open and close only defer to the
 * base class.
 */
package com.lorvemex.messageService.file;

import com.lorvemex.core.processConnections.IFileQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;

public class FileMessageServiceConnection extends BaseMessageServiceConnection implements IFileMessageServiceConnection {

	public FileMessageServiceConnection(String clientId, IQueueProviderEndpointReference providerEndpointReference) {
		super(clientId, providerEndpointReference);
	}

	@Override
	public void open() throws QueueException {
		super.open();
	}

	@Override
	public void close() throws QueueException {
		super.close();
	}

	/**
	 * This is the default session built for the base class, fixed to automatic acknowledgement.
	 */
	@Override
	protected IMessageServiceSession createSession() throws QueueException {
		return new FileMessageServiceSession(this, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Builds a fresh session on each call, using whatever acknowledgement method the caller asks
	 * for rather than the default.
	 */
	@Override
	public IMessageServiceSession getSession(AcknowledgementMethod acknowledgementMethod) throws MessagingException {
		return new FileMessageServiceSession(this, acknowledgementMethod);
	}
	
	@Override
	public String toString() {
		return "File Message Service Connection";
	}

	@Override
	public String getUrl() {
		// Only a file endpoint reference carries a URL, so any other endpoint type yields null.
		if (getEndpointReference() instanceof IFileQueueProviderEndpointReference) {
			return ((IFileQueueProviderEndpointReference) getEndpointReference()).getUrl();
		} else {
			return null;
		}
	}

}
