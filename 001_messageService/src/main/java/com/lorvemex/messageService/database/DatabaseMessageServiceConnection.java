/*
 * Connection for the local, database-backed message service. It has no outside server, so open and
 * close only run the base logic. Its sessions work against the datasource named by the endpoint
 * reference, which getDatasourceName reads. createSession defaults to client acknowledgement,
 * while getSession accepts any acknowledgement method.
 */
package com.lorvemex.messageService.database;

import com.lorvemex.core.processConnections.IDatabaseQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;

public class DatabaseMessageServiceConnection 
        extends BaseMessageServiceConnection 
        implements IDatabaseMessageServiceConnection
{
    public DatabaseMessageServiceConnection(String clientId, IQueueProviderEndpointReference endpointRef)
    {
        super(clientId, endpointRef);
    }

    public void open() throws QueueException
    {
        super.open();

        // There is no external server to subscribe to.
        
    }

    public void close() throws QueueException
    {
        super.close();
        // There is no external server to unsubscribe from.
    }

    protected IMessageServiceSession createSession() throws QueueException
    {
        return new DatabaseMessageServiceSession(this, AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
    }
    
    public IMessageServiceSession getSession(final AcknowledgementMethod acknowledgementMethod)
            throws MessagingException 
    {
        return new DatabaseMessageServiceSession(this, acknowledgementMethod);
    }

    public String toString()
    {
        return "Local Database Message Service Connection" ;
    }

    public String getDatasourceName()
    {
        // Without an endpoint the result is null, and DatabaseMessageServiceSession then uses the
        // registry's default datasource name.
        if(getEndpointReference() != null)
        {
            // The cast requires a database endpoint reference; any other endpoint type throws
            // ClassCastException.
            return ((IDatabaseQueueProviderEndpointReference)getEndpointReference()).getDatasourceName();
        }
            
        return null;
    }
}
