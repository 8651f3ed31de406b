package com.lorvemex.core.queues;

/** Stand-in for the framework's polling reader: {@code read()} returns null when the queue is empty. */
public interface IPollingQueueReader<T> extends IQueueReader<T> {

    /** An object the reader notifies when items arrive. */
    void setNotifyObject(Object notifyObject);
}
