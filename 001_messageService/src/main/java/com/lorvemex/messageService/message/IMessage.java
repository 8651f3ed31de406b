package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.IKeyedEntity;
import com.lorvemex.core.entities.PropertyValidationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Generic representation of a Message
 *
 */

public interface IMessage<K extends IMessageKey> extends IKeyedEntity<K> {

	/**
	 * The property names given to the message store; the queue name maps to the destination
	 * property.
	 */
	public static final String PROPERTY_MESSAGE_ID = "messageId";
	
	public static final String PROPERTY_CORRELATION_ID = "correlationId";
	
  public static final String PROPERTY_QUEUE_NAME = "destination";
  
  /**
   * Appended to a queue name to form the name of the queue that holds its receipts.
   */
  public static final String RCPTS_QUEUE_NAME_SUFFIX = "_RCPTS";

  /**
   * Initialise this message to equal otherMessage
   * This initialises:
   * - expiryTime
   * - destination
   * - sender
   * - replyTo
   * - correlationId
   * - data
   * @param otherMessage
   */
  public void initialise(IMessage<K> otherMessage);
 
	/**
	 * Set the ID of this message.
	 * This is set by the MessageService
	 * The MessageService constructs a unique messageId by using the messageCounter entity
	 * @param messageId
	 * @throws PropertyValidationException
	 */
	public void setMessageId(long messageId) throws PropertyValidationException;
	
	/**
	 * Retrieve the ID of this message.
   * This is set by the MessageService
   * The MessageService constructs a unique messageId by using the messageCounter entity
	 * @return messageId
	 */
	public long getMessageId();
  
  
  /**
   * The name of the destination to which this message is sent.
   * This cannot be changed once the message is created
   * @param destination Name of the destination
   * @throws PropertyValidationException If destination is not set 
   * or if the name is already in use
   */
  public void setDestination(String destination) throws PropertyValidationException;

  /**
   * Retrieve the name of the queue to which messages are sent
   * @return
   */
  public String getDestination();

  /**
   * The name of the sender/originator of the message.
   * @param sender
   * @throws PropertyValidationException if sender is null or zero-length
   */
  public void setSender(String sender) throws PropertyValidationException;

  /**
   * Retrieve the name of the sender/originator of the message
   * 
   * @return
   */
  public String getSender();

  /**
   * Set the time at which this message will become invalid
   * @param expiryTime
   * @throws PropertyValidationException if the time is before the current time
   */
  public void setExpiryTime(long expiryTime) throws PropertyValidationException;
  
  /**
   * Retrieve the time at which this message will expire
   * @return
   */
  public long getExpiryTime();
  
  /**
   * Set the name of the queue to which a reply to this message should be
   * sent
   * @param replyTo
   * @throws PropertyValidationException
   */
  public void setReplyTo(String replyTo) throws PropertyValidationException;
  
  /**
   * Retrieve the name of the queue to which a reply to this message should be
   * sent
   * @return
   */
  public String getReplyTo();
  
  /**
   * Set the Correlation ID of this message. This is provided by the sender of the
   * message and may just be used to hold some non-structured data
   * @param correlationId
   * @throws PropertyValidationException if the correlation ID is already set
   */
  public void setCorrelationId(String correlationId) throws PropertyValidationException;
  
  /**
   * Get the CorrelationId of this message. This is an optional value
   * @return correlation id
   */
  public String getCorrelationId();
  
  /**
   * Read data from an input stream
   * @param dis
   */
  public void readBytes(DataInputStream dis) throws IOException;
  /**
   * Write data to an output stream
   * @param dos
   * @throws IOException
   */
  public void writeBytes(DataOutputStream dos) throws IOException;
}
