package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;

/**
 * The active queue key interface.
 *
 */
public interface IActiveQueueKey extends IEntityKey {

	/**
	 * Property name.
	 */
	public static final String PROPERTY_QUEUE_NAME = "queueName"; 
	
	/**
	 * Sets the queue name.
	 *
	 * @param queueName The queue name.
	 * @throws PropertyValidationException If there is a failure validating the property.
	 */
	void setQueueName(String queueName)
			throws PropertyValidationException;
	
	/**
	 * Gets the queue name.
	 * 
	 * @return The queue name.
	 */
	String getQueueName();
}
