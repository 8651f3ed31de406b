/*
 * Messaging-specific queue exception whose constructors each forward to the matching
 * QueueException constructor. The string constants are fault codes meant for the faultCode
 * argument.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.queues.QueueException;

public class MessagingException extends QueueException {
	private static final long serialVersionUID = 1L;

	public final static String FAILED_TO_CONNECT_TO_SERVICE_PROVIDER = "FailedToConnectToServiceProvider";
	public final static String FAILED_TO_SUBSCRIBE_TO_QUEUE = "FailedToSubscribeToQueue";
	public final static String FAILED_TO_UNSUBSCRIBE_TO_QUEUE = "FailedToUnsubscribeToQueue";
	/**
	 * Has the same text as the literal that BaseMessageServiceSession.convertMessage passes for
	 * unsupported message types.
	 */
	public final static String UNSUPPORTED_MESSAGE_TYPE = "UnsupportedMessageType";
	public final static String UNEXPECTED_EXCEPTION = "UnexpectedException";

	public MessagingException() {
	}
	
	public MessagingException(Exception e, String faultCode, String faultDescription) {
		super(e, faultCode, faultDescription);
	}

	public MessagingException(Exception e) {
		super(e);
	}
	
	public MessagingException(String faultCode, String faultDescription) {
		super(faultCode, faultDescription);
	}

}
