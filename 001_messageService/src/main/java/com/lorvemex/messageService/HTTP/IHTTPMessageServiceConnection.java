package com.lorvemex.messageService.HTTP;

import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IMessage;

/**
 * An interface to a connection for accessing the MessageService 
 */
public interface IHTTPMessageServiceConnection extends IMessageServiceConnection
{
    /**
     * Add a message to the service.
     */
    public void sendMessage(IMessage message) throws MessagingException;
    
    /**
     * Acknowledge a message.
     */
    public void sendAck(String messageType, long handle) throws MessagingException;
    
    /**
     * Read a message.
     */
    public IMessage readMessage(String messageType) throws MessagingException;
    
    /**
     * Subscribe to a message type.
     */
    public void subscribeToQueue(String messageType) throws MessagingException;
    
    /**
     * Unsubscribe from a message type.
     */
    public void unsubscribeToQueue(String messageType) throws MessagingException;
    
}
