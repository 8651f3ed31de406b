/*
 * Management interface for one queue: its name, subscribers, size, paged messages, last read and
 * write times, and unsubscribing a client.
 */
package com.lorvemex.messageService.management;

import java.util.Date;

/**
 * MBean interface for a QueueMBean 
 * 
 */

public interface QueueMBeanMBean {

  public String getQueueName();

  public String[] getSubscribers();
  
  public int getSubscriberCount();
  
  public void unsubscribe(String clientId);
  
  public int getQueueSize();
  
  public String[] getMessages(int start, int noToDisplay);

  public String getMessage(String messageId);
  
  public Date getLastRead();

  public Date getLastWrite();

}
