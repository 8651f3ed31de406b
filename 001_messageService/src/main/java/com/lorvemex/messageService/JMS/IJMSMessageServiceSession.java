/*
 * Lets JMS-specific code reach the raw JMS Session behind a message service session.
 */
package com.lorvemex.messageService.JMS;

import com.lorvemex.messageService.IMessageServiceSession;

import javax.jms.Session;

/**
 * JMS message service session
 **/
public interface IJMSMessageServiceSession extends IMessageServiceSession
{
	public Session getJMSSession();
}
