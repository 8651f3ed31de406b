/*
 * Management interface exposing the array of subscriber MBean names.
 */
package com.lorvemex.messageService.management;

public interface SubscribersMBeanMBean {
  public String[] getSubscriberQueues();

}
