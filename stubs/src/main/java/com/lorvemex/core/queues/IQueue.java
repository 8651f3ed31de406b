package com.lorvemex.core.queues;

/** Stand-in for the framework's queue reference: a named queue with its readers, writers and listeners. */
public interface IQueue<T> {

    /** Life-cycle state of a queue. */
    enum Status { RUNNING, DESTROYED }

    String addListener(IQueueListener listener) throws QueueException;

    void clear() throws QueueException;

    void destroy() throws QueueException;

    IQueueInformation getQueueInformation() throws QueueException;

    String getQueueID() throws QueueException;

    String getQueueName() throws QueueException;

    Status getQueueStatus() throws QueueException;

    String getQueueType() throws QueueException;

    IQueueReader<T> getReader() throws QueueException;

    IQueueWriter<T> getWriter() throws QueueException;

    void removeAllListeners() throws QueueException;

    boolean removeListener(String listenerId) throws QueueException;

    boolean removeReader(String readerId) throws QueueException;

    boolean removeWriter(String writerId) throws QueueException;

    void setQueueName(String queueName) throws QueueException;
}
