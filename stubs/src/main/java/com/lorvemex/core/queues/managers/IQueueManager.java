package com.lorvemex.core.queues.managers;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;

/** Stand-in for the framework's queue manager: the registry of the process's local queues, by name. */
public interface IQueueManager {

    /** True when a queue of this name is registered. */
    boolean testLocalQueue(String queueName) throws ManagerException, QueueException;

    /** Registers the queue under its name. */
    void addQueue(IQueue<?> queue) throws ManagerException, QueueException;
}
