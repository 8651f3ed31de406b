package com.lorvemex.core.queues.connection;

/** Stand-in for the framework's queue management bean of a connection factory. */
public interface IQueueConnectionManagementBean {

    /** The client ids subscribed to the queue; null on error. */
    String[] getSubscribers(String queueName);
}
