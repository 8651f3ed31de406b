package com.lorvemex.messageService;

import com.lorvemex.core.queues.connection.IQueueConnection;

/**
 * Interface for a connection to the message service infrastructure.
 */
public interface IMessageServiceConnection extends IQueueConnection {

	/**
	 * Identifies this client; the same value names its subscriber beans.
	 */
	public String getClientId();

	public boolean getNotifyOnChange();
	public void setNotifyOnChange(boolean notifyOnChange);

	/**
	 * Each call supplies the acknowledgement mode that the returned session keeps.
	 */
	public IMessageServiceSession getSession(AcknowledgementMethod acknowledgementMethod) throws MessagingException;
}
