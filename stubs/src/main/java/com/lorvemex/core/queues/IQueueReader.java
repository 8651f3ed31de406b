package com.lorvemex.core.queues;

/** Stand-in for the framework's queue reader. */
public interface IQueueReader<T> {

    T read() throws QueueException;

    T[] readBatch(int max) throws QueueException;

    T readWait() throws QueueException, InterruptedException;

    T readWait(int waitMillis) throws QueueException, InterruptedException;

    void close() throws QueueException;

    int getNumberQueuedItems() throws QueueException;

    String getQueueID() throws QueueException;

    String getQueueName() throws QueueException;

    String getQueueReaderID() throws QueueException;

    IQueue.Status getQueueStatus() throws QueueException;

    /** The kind of queue read; null when a reader does not say. */
    default String getQueueType() throws QueueException {
        return null;
    }
}
