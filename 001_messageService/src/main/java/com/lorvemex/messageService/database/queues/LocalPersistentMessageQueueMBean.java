/*
 * Exposes one queue's information over JMX by forwarding each bean operation to the
 * IMessageQueueInformation given to the constructor. It adds only small conversions: a
 * QueueException from getQueueName becomes null, and the subscriber count is derived from the
 * subscriber list.
 */
package com.lorvemex.messageService.database.queues;

import com.lorvemex.core.queues.QueueException;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

import java.util.Date;

/**
 * MBean for providing JMX access to the queue.
 */
public class LocalPersistentMessageQueueMBean implements
        LocalPersistentMessageQueueMBeanMBean {

   
    /**
     * Prefix for queue bean names, parallel to the QueueManager->Subscriber-> names built for
     * subscribers.
     */
    public static String MBEAN_PREFIX = "QueueManager->Queue->";
    
    public final static String QUEUE_MANAGER_DOMAIN_NAME = "Lorvemex";
    
    private IMessageQueueInformation queueInfo = null;

    /**
     * Constructor.
     * @param queueInfo
     */
    public LocalPersistentMessageQueueMBean(IMessageQueueInformation queueInfo){
        this.queueInfo = queueInfo;
    }
    
    @Override
    public String getMessage(String messageId) {
        return queueInfo.getMessage(messageId);
    }

    @Override
    public String[] getMessages(int offset, int count) {
        return queueInfo.getMessages(offset, count);
    }

    @Override
    public int getQueueSize() {
        return queueInfo.getQueueSize();
    }

    @Override
    public String[] getSubscribers() {
        return queueInfo.getSubscribers();
    }

    
    @Override
    public String getQueueName() {
        try {
            return queueInfo.getQueueName();
        } catch (QueueException e) {
            return null;
        }
    }
    
    @Override
    public int getSubscriberCount() {
        // Counts the subscriber array and treats the null that a failed listing returns as zero
        // subscribers; each call runs a full subscriber query.
        String[] subscribers = queueInfo.getSubscribers();
        
        if(subscribers != null){
            return subscribers.length;
        }
        
        return 0;
    }
    
    @Override
    public Date getLastRead() {
        return queueInfo.getLastRead();
    }

    @Override
    public Date getLastWrite() {
        return queueInfo.getLastWrite();
    }
    
    @Override
    public void unsubscribe(String clientId) {
        queueInfo.unsubscribe(clientId);
    }
    
}
