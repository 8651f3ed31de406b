package com.lorvemex.core.queues.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lorvemex.core.managers.ManagerException;
import com.lorvemex.core.queues.IQueue;
import com.lorvemex.core.queues.QueueException;

/** Stand-in for the framework's queue manager: a process-wide registry of queues by name. */
public class QueueManager implements IQueueManager {

    private static final QueueManager INSTANCE = new QueueManager();

    private final Map<String, IQueue<?>> queues = new ConcurrentHashMap<>();

    private QueueManager() {
    }

    public static IQueueManager getInstance() throws ManagerException {
        return INSTANCE;
    }

    @Override
    public boolean testLocalQueue(String queueName) throws ManagerException, QueueException {
        if (queueName == null) {
            throw new ManagerException("No queue name given");
        }
        return queues.containsKey(queueName);
    }

    @Override
    public void addQueue(IQueue<?> queue) throws ManagerException, QueueException {
        String queueName = queue.getQueueName();
        if (queueName == null) {
            throw new ManagerException("The queue has no name");
        }
        queues.put(queueName, queue);
    }
}
