/*
 * Supplies sessions that append each message to a per-queue file named by the current date, and
 * takes everything except session creation from the file-based parent connection. createSession
 * builds the default session, which acknowledges automatically. getSession lets the caller choose
 * the acknowledgement method, and every call returns a new session object.
 */
package com.lorvemex.messageService.append;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.file.FileMessageServiceConnection;

/**
 * Extends <code>FileMessageServiceConnection</code> with a simple 
 * date-based append-only file-based queue implementation.
 */
public class AppendFileMessageServiceConnection extends FileMessageServiceConnection
{
    public AppendFileMessageServiceConnection(final String clientId,
                                              final IQueueProviderEndpointReference endpointRef)
    {
        // The client id and endpoint reference go to the file-based parent unchanged.
        super(clientId, endpointRef);
    }
    
	@Override
    protected IMessageServiceSession createSession() throws QueueException
	{
		return new AppendFileMessageServiceSession(this, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
	}

    public IMessageServiceSession getSession(final AcknowledgementMethod acknowledgementMethod)
            throws MessagingException 
    {
    	return new AppendFileMessageServiceSession(this, acknowledgementMethod);
    }

	public String toString()
    {
        return "Append File Message Service Connection";
    }
}
