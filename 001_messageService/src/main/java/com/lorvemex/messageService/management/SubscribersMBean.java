package com.lorvemex.messageService.management;

/**
 * This is an MBean that just holds an array of queue subscribers.
 * This is used by JMX in order to hold the array of queue subscribe in one attribute
 * rather than loose attributes
 *
 */

public class SubscribersMBean implements SubscribersMBeanMBean {

  private String[] subscriberQueues;
  
  /**
   * The array is kept by reference, not copied.
   */
  public SubscribersMBean(String[] subscriberQueues) {
    this.subscriberQueues = subscriberQueues;
  }
  
  /* (non-Javadoc)
   * @see com.lorvemex.messageService.management.SubscribersMBeanMBean#getSubscriberQueues()
   */
  public String[] getSubscriberQueues() {
    return subscriberQueues;
  }

  
}
