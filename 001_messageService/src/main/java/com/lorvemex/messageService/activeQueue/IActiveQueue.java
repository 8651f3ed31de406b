package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.entities.IKeyedEntity;
import com.lorvemex.core.entities.ITimestampedEntity;
import com.lorvemex.core.entities.PropertyValidationException;

import javax.xml.namespace.QName;

/**
 * The active queue interface.
 *
 */
public interface IActiveQueue extends IKeyedEntity<IActiveQueueKey>, ITimestampedEntity {
	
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
	
	/**
	 * Sets the next message id.
	 *
	 * @param nextMessageId The next message Id.
	 * @throws PropertyValidationException If there is a failure validating the property.
	 */
	void setNextMessageId(long nextMessageId)
			throws PropertyValidationException;
	
	/**
	 * Gets the next message id.
	 * 
	 * @return The next message Id.
	 */
	long getNextMessageId();
	
	/**
	 * Sets the messageServer QName
	 * @param queueServerQname	The QName of the messageServer
	 */
	void setQueueServerQname(QName queueServerQname);

	/**
	 * Gets the Messageserver QName
	 * @return	the QName of the messageServer
	 */
	QName getQueueServerQname();
}
