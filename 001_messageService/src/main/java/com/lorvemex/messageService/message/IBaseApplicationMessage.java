/*
 * Common contract for application messages: a sequenced message and entity with an application id
 * and a transaction id. Both setters may throw PropertyValidationException.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.IEntity;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.message.ISequencedMessage;

public interface IBaseApplicationMessage extends ISequencedMessage, IEntity {
	
	public void setApplicationId(String applicationId) throws PropertyValidationException;
	public String getApplicationId();
	public void setTransactionId(String transactionId) throws PropertyValidationException;
	public String getTransactionId();

}
