package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;

/**
 * A ITextMessage
 * 
 */
public interface ITextMessage<K extends IMessageKey> extends IMessage<K> {

	/**
	 * Set the text for this message
	 * 
	 * @param txt
	 *            text that you wish to send
	 * @throws PropertyValidationException
	 */
	public void setText(String txt) throws PropertyValidationException;

	/**
	 * Retrieve the text of the message
	 * 
	 * @return text of the message
	 */
	public String getText();
}
