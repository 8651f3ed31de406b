package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;

/**
 * Represents a message pointer key
 *
 */

public interface IMessagePointerKey extends IEntityKey {
	
	/**
	 * The queue name and client id together identify one pointer, so a client has one position per
	 * queue.
	 */
	public static final String PROPERTY_QUEUE_NAME = "queueName";
	
	public static final String PROPERTY_CLIENT_ID = "clientId";
	
	/**
	 * Set the name of the queue to which the message is associated 
	 * @param name Name of the queue that the message is assigned to
	 * @throws PropertyValidationException
	 */
	void setQueueName(String name) throws PropertyValidationException;
	
	/**
	 * Retrieve the name of the queue that the message is assigned to
	 * @return queue name
	 */
	String getQueueName();

	  /**
	   * The name of the client of the message pointer.
	   * @param clientId id of the client
	   * @throws PropertyValidationException if clientId is null or zero-length
	   */

	public void setClientId(String clientId) throws PropertyValidationException;
	  
	  /**
	   * Retrieve the id of the client owner of this message pointer
	   * @return client id
	   */
	public String getClientId(); 


}
