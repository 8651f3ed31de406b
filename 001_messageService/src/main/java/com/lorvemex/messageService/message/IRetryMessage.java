package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;

/**
 * An interface that defines a message that can be retried
 *
 */
public interface IRetryMessage<K extends IMessageKey> extends  IMessage<K> {

    /**
     * Set the time at which delivery of this message will be retried.
     * This time is considered when retrieving messages, and any that have
     * a retry time in the future are not considered.
     * This is useful if you have a destination that is temporarily not receiving
     * messages and later successfully delivers a different request.
     * The retry time is set by the MessageService when a send fails and the message
     * has not expired
     * @param retryTime Time at which this message becomes elligible for processing.
     * @throws PropertyValidationException
     */
    public void setRetryTime(long retryTime) throws PropertyValidationException;
    
   
    
    /**
     * Retrieve the time at which delivery of this message will be retried.
     * This time is considered when retrieving messages, and any that have
     * a retry time in the future are not considered.
     * This is useful if you have a destination that is temporarily not receiving
     * messages and later successfully delivers a different request.
     * @return
     */
    public long getRetryTime();

    /**
     * Set the number of times that this message has failed delivery
     * @param retryCount
     * @throws PropertyValidationException
     */
    public void setRetryCount(int retryCount) throws PropertyValidationException;
    
    /**
     * Retrieve the number of times that delivery of this message has failed
     * @return
     */
    public int getRetryCount();





}
