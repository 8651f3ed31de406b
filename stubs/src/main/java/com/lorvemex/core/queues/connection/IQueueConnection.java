package com.lorvemex.core.queues.connection;

import com.lorvemex.core.queues.QueueException;

/** Stand-in for the framework's queue connection: opened, closed, and giving its transactional session. */
public interface IQueueConnection {

    void open() throws QueueException;

    void close() throws QueueException;

    /** The connection's own session, created on first use. */
    ITransactionalQueueSession getSession() throws QueueException;

    String getClientId();
}
