package com.lorvemex.messageService.management;

/**
 * MBean interface for a SubscriberMBean. These are called from JMX.
 * 
 */

public interface SubscriberMBeanMBean {
  
  // Alias for the attribute that holds the array of queue subscriber mbeans
  public static final String SUBSCRIBERS_MBEAN = "QueueManager->Subscribers";
    
  // Alias for the prefix used at the beginning of the mbean registration object.
  // Each subscriber mbean's name has this value prepended to it to form its
  // full object registration name  
  public static final String SUBSCRIBER_MBEAN_PREFIX = "QueueManager->Subscriber->";
  
  /**
   * JMX exposes these getters as read-only attributes, since there are no setters.
   */
  public String getClientId();
    
  public String getQueueName();
  
  public int getPendingItemCount();

}
