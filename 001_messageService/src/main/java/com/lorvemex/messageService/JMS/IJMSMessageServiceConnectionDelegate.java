package com.lorvemex.messageService.JMS;

import com.lorvemex.messageService.MessagingException;

import javax.jms.Connection;
import javax.jms.Destination;

/**
 * Encapsulates support for different types of connection to JMS queue
 **/
public interface IJMSMessageServiceConnectionDelegate
{
	/**
	 * Open the connection
	 *
	 * @throws MessagingException
	 */
	public void open() throws MessagingException;

	/**
	 * Close the connection and free up any resources.
	 *
	 * @throws MessagingException
	 */
	public void close() throws MessagingException;

	/**
	 * Get the JMS connection
	 *
	 * @return the JMS connection
	 */
	public Connection getJMSConnection();

	/**
	 * Create a Destination for the connection
	 *
	 * @param queue name of the queue
	 * @return the destination for the queue
	 * @throws MessagingException
	 */
	public Destination createDestination(String queue) throws MessagingException;
}
