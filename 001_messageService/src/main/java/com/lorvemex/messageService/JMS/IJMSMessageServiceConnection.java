/*
 * Adds the two things JMS code needs on top of a general message service connection: creating a
 * JMS Destination from a name, and the JNDI context.
 */
package com.lorvemex.messageService.JMS;

import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.MessagingException;

import javax.jms.Destination;
import javax.naming.Context;

/**
 * JMS message service connection
 **/
public interface IJMSMessageServiceConnection extends IMessageServiceConnection
{
	public abstract Destination createDestination(String destination)
			throws MessagingException;

	public Context getJndiContext();
}
