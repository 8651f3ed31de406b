package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;

/**
 * This represents a generic data message that can be sent to or received from
 * the Builtin message service.
 * 
 */
public interface IDataMessage<K extends IMessageKey> extends IMessage<K> {

	/**
	 * Matches the property name in IMessage.
	 */
	public static final String PROPERTY_MESSAGE_ID = "messageId";
	/**
	 * Set the raw data for this message
	 * @param data byte array that you wish to send
	 * @throws PropertyValidationException
	 */
	public void setData(byte[] data) throws PropertyValidationException;

	/**
	 * Retrieve the raw data of the message
	 * @return byte array of data
	 */
	public byte[] getData();

}
