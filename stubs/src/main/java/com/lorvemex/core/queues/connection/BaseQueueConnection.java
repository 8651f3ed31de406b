package com.lorvemex.core.queues.connection;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;

/**
 * Stand-in for the framework's base queue connection: keeps the client id and endpoint, and the
 * connection's own session, created by the subclass on the first {@link #getSession()} and dropped
 * by {@link #close()}. {@link #open()} creates nothing.
 */
public abstract class BaseQueueConnection implements IQueueConnection {

    private final String clientId;
    private final IQueueProviderEndpointReference endpointReference;
    private ITransactionalQueueSession session;

    public BaseQueueConnection(String clientId, IQueueProviderEndpointReference endpointReference) {
        this.clientId = clientId;
        this.endpointReference = endpointReference;
    }

    public void open() throws QueueException {
    }

    public void close() throws QueueException {
        synchronized (this) {
            session = null;
        }
    }

    public String getClientId() {
        return clientId;
    }

    public IQueueProviderEndpointReference getEndpointReference() {
        return endpointReference;
    }

    public synchronized ITransactionalQueueSession getSession() throws QueueException {
        if (session == null) {
            session = createSession();
        }
        return session;
    }

    protected abstract ITransactionalQueueSession createSession() throws QueueException;
}
