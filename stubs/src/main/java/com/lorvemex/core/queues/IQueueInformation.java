package com.lorvemex.core.queues;

/** Stand-in for the framework's queue information: identifies a queue. */
public interface IQueueInformation {

    String getQueueID() throws QueueException;

    String getQueueName() throws QueueException;
}
