package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;

/**
 * Key for an IMessage
 */

public interface IMessageKey extends IEntityKey {

	/**
	 * Must match the property name used by the message for the same id.
	 */
	String PROPERTY_MESSAGE_ID = "messageId";
	
	/** Sets the message ID of this message
	 * @param value
	 * @throws PropertyValidationException
	 */
	void setMessageId(long value) throws PropertyValidationException;
	
	/** Retrieves the message ID of this key
	 * @return message id
	 */
	long getMessageId();

}
