package com.lorvemex.core.queues;

/** Stand-in for the framework's queue writer. */
public interface IQueueWriter<T> {

    void write(T item) throws QueueException;

    void write(T[] items) throws QueueException;

    int getNumberQueuedItems() throws QueueException;

    String getQueueID() throws QueueException;

    String getQueueName() throws QueueException;

    IQueue.Status getQueueStatus() throws QueueException;

    String getQueueWriterID() throws QueueException;

    String getQueueType() throws QueueException;

    void close() throws QueueException;
}
