package com.lorvemex.messageService.status.monitor;

/**
 * MBean interface for the status of one message queue, read through JMX.
 */
public interface QueueStatusMBeanMBean {

	/**
	 * The interface name is the class name plus "MBean", as the standard MBean naming rule
	 * requires for JMX to expose QueueStatusMBean.
	 */
	public String getQueueName();

	/**
	 * Messages not yet acknowledged by the slowest subscriber; 0 when the store cannot be read.
	 */
	public int getPendingItemCount();
}
