package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.IKeyedEntity;
import com.lorvemex.core.entities.PropertyValidationException;

/**
 * This represents an entity for a Message Queue Pointer
 *
 */

public interface IMessagePointer extends IKeyedEntity<IMessagePointerKey> {
	  
	  /**
	   * These property names match those in IMessagePointerKey, so the pointer and its key stay
	   * consistent.
	   */
	  public static final String PROPERTY_QUEUE_NAME = "queueName";
	  
	  public static final String PROPERTY_CLIENT_ID = "clientId";

	/**
	 * The name of the queue to which this message is associated
	 * @param queueName Name of the queue
	 * @throws PropertyValidationException If destination is not set 
	 * or if the name is already in use
	 */
		public void setQueueName(String queueName) throws PropertyValidationException;
		
	  /**
	   * Retrieve the name of the queue to which this message is associated
	   * @return
	   */
	public String getQueueName();
	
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


	  /**
	   * Set the last acked message id to be recorded 
	   * @param value
	   * @throws PropertyValidationException  
	   */
	  public void setLastAcked(long value) throws PropertyValidationException ;
	  /**
	   * Retrieve the message id associated with a pointer
	   * @return
	   */
	  public long getLastAcked() ;

}
