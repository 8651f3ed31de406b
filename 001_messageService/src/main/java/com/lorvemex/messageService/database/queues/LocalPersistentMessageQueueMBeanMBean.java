package com.lorvemex.messageService.database.queues;

import com.lorvemex.messageService.management.QueueMBeanMBean;

/**
 * MBean interface
 */
public interface LocalPersistentMessageQueueMBeanMBean extends QueueMBeanMBean {

}
