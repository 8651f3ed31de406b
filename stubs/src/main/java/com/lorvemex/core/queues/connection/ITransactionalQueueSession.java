package com.lorvemex.core.queues.connection;

import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.queues.QueueException;

/** Stand-in for the framework's transactional queue session. */
public interface ITransactionalQueueSession {

    IQueueReader<?> getQueueReader(String queueName) throws QueueException;

    IQueueWriter<?> getQueueWriter(String queueName) throws QueueException;

    void commit() throws QueueException;

    void rollback() throws QueueException;
}
