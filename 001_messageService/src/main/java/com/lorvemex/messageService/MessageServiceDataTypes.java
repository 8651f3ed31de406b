/*
 * Defines named, typed data slots for application processes that handle messages. Each slot pairs
 * a String name under the lorvemex.messageService prefix with the fully qualified class name of
 * the value it holds. Every name constant sits beside its data-type constant, so code can refer to
 * a slot either by its plain name or by its type descriptor. The slots cover the message and its
 * identifiers, routing details, the wrapper connection and session, connector definitions and
 * results, and the underlying JMS objects.
 */
package com.lorvemex.messageService;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.processConnections.IQueueConnectorDef;
import com.lorvemex.messageService.message.IMessage;

import java.util.Set;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MessageServiceDataTypes {

	public static final String MESSAGE_DATA_NAME = "lorvemex.messageService.Message";
	/**
	 * The recorded type is the IMessage interface name, not any concrete message class.
	 */
	public static final IApplicationProcessDataType MESSAGE_DATA = new ApplicationProcessDataType(
		MESSAGE_DATA_NAME, IMessage.class.getName());

	public static final String MESSAGE_ID_DATA_NAME = "lorvemex.messageService.MessageId";
	/**
	 * Recorded as java.lang.Long, the boxed form of the long ids that IMessageReader.acknowledge
	 * takes.
	 */
	public static final IApplicationProcessDataType MESSAGE_ID_DATA = new ApplicationProcessDataType(
		MESSAGE_ID_DATA_NAME, Long.class.getName());

	public static final String CORRELATION_ID_DATA_NAME = "lorvemex.messageService.CorrelationId";
	/**
	 * Uses the same Long type as MESSAGE_ID_DATA, so a correlation id has the same form as a
	 * message id.
	 */
	public static final IApplicationProcessDataType CORRELATION_ID_DATA = new ApplicationProcessDataType(
		CORRELATION_ID_DATA_NAME, Long.class.getName());

	public static final String SENDER_ID_DATA_NAME = "lorvemex.messageService.SenderId";
	public static final IApplicationProcessDataType SENDER_ID_DATA = new ApplicationProcessDataType(
		SENDER_ID_DATA_NAME, String.class.getName());

	public static final String MESSAGE_BYTES_DATA_NAME = "lorvemex.messageService.MessageBytes";
	/**
	 * byte[].class.getName() yields the JVM array descriptor "[B", not "byte[]", so anything that
	 * compares against this type string must use that form.
	 */
	public static final IApplicationProcessDataType MESSAGE_BYTES_DATA = new ApplicationProcessDataType(
		MESSAGE_BYTES_DATA_NAME, byte[].class.getName());

	public static final String DESTINATION_DATA_NAME = "lorvemex.messageService.Destination";
	public static final IApplicationProcessDataType DESTINATION_DATA = new ApplicationProcessDataType(
		DESTINATION_DATA_NAME, String.class.getName());

	public static final String CONNECTION_DATA_NAME = "lorvemex.messageService.Connection";
	/**
	 * Recorded as an interface name, unlike the JMS slots further down, which name the javax.jms
	 * classes directly.
	 */
	public static final IApplicationProcessDataType CONNECTION_DATA = new ApplicationProcessDataType(
		CONNECTION_DATA_NAME, IMessageServiceConnection.class.getName());

	public static final String SESSION_DATA_NAME = "lorvemex.messageService.Session";
	public static final IApplicationProcessDataType SESSION_DATA = new ApplicationProcessDataType(
		SESSION_DATA_NAME, IMessageServiceSession.class.getName());

	public static final String DEVICE_TYPE_ID_DATA_NAME = "lorvemex.messageService.DeviceTypeId";
	public static final IApplicationProcessDataType DEVICE_TYPE_ID_DATA = new ApplicationProcessDataType(
		DEVICE_TYPE_ID_DATA_NAME, String.class.getName());

	public static final String HOST_ID_DATA_NAME = "lorvemex.messageService.HostId";
	public static final IApplicationProcessDataType HOST_ID_DATA = new ApplicationProcessDataType(
		HOST_ID_DATA_NAME, String.class.getName());

	public static final String PROCESS_CONNECTIONS_DEF_ID_DATA_NAME = "lorvemex.messageService.ProcessConnectionsDefId";
	public static final IApplicationProcessDataType PROCESS_CONNECTIONS_DEF_ID_DATA = new ApplicationProcessDataType(
		PROCESS_CONNECTIONS_DEF_ID_DATA_NAME, String.class.getName());

	public static final String QUEUE_CONNECTOR_DEF_DATA_NAME = "lorvemex.messageService.QueueConnectorDef";
	public static final IApplicationProcessDataType QUEUE_CONNECTOR_DEF_DATA = new ApplicationProcessDataType(
		QUEUE_CONNECTOR_DEF_DATA_NAME, IQueueConnectorDef.class.getName());

	public static final String QUEUE_CONNECTOR_RESULTS_DATA_NAME = "lorvemex.messageService.QueueConnectorResults";
	/**
	 * Only the raw java.util.Set name is recorded; because generics are erased, the element type
	 * of the set is not part of the descriptor.
	 */
	public static final IApplicationProcessDataType QUEUE_CONNECTOR_RESULTS_DATA = new ApplicationProcessDataType(
		QUEUE_CONNECTOR_RESULTS_DATA_NAME, Set.class.getName());

	public static final String JMS_CONNECTION_DATA_NAME = "lorvemex.messageService.JMSConnection";
	/**
	 * This slot and the three after it carry javax.jms objects, so a process can hold the
	 * underlying JMS connection, session, producer and consumer alongside the wrapper connection
	 * and session above.
	 */
	public static final IApplicationProcessDataType JMS_CONNECTION_DATA = new ApplicationProcessDataType(
		JMS_CONNECTION_DATA_NAME, Connection.class.getName());

	public static final String JMS_PRODUCER_DATA_NAME = "lorvemex.messageService.JMSProducer";
	public static final IApplicationProcessDataType JMS_PRODUCER_DATA = new ApplicationProcessDataType(
		JMS_PRODUCER_DATA_NAME, MessageProducer.class.getName());

	public static final String JMS_CONSUMER_DATA_NAME = "lorvemex.messageService.JMSConsumer";
	public static final IApplicationProcessDataType JMS_CONSUMER_DATA = new ApplicationProcessDataType(
		JMS_CONSUMER_DATA_NAME, MessageConsumer.class.getName());

	public static final String JMS_SESSION_DATA_NAME = "lorvemex.messageService.JMSSession";
	public static final IApplicationProcessDataType JMS_SESSION_DATA = new ApplicationProcessDataType(
		JMS_SESSION_DATA_NAME, Session.class.getName());
}
