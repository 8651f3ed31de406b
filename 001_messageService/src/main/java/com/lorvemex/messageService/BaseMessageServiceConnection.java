/*
 * Adds a change-notification flag to the base queue connection and passes the client id and
 * endpoint reference straight to the superclass. Being abstract, it leaves getSession and the rest
 * of the connection contract to subclasses.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.connection.BaseQueueConnection;

public abstract class BaseMessageServiceConnection extends BaseQueueConnection implements
	IMessageServiceConnection
{
	/**
	 * Starts false, so change notification stays off until setNotifyOnChange(true) is called.
	 */
	private boolean notifyOnChange = false;

	public BaseMessageServiceConnection(String clientId, IQueueProviderEndpointReference messageServiceEpr) {
		super(clientId, messageServiceEpr);
	}

	public boolean getNotifyOnChange() {
		return notifyOnChange;
	}
	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}
}
