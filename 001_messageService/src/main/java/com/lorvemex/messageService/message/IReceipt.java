package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;

/**
 * Message Receipt
 *
 */

public interface IReceipt<K extends IMessageKey> extends IMessage<K> {
	
	  /**
     * Set the ID of the message that this is a receipt for
     * @param ackedMessageId
     * @throws PropertyValidationException
     */
    public void setAckedMessageId(long ackedMessageId) throws PropertyValidationException;
    
    /**
     * Retrieve the ID of the message that this is a receipt for
     * @return
     */
    public long getAckedMessageId();



}
