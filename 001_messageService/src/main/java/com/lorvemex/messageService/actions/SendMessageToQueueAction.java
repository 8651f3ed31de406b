/*
 * Builds a text message with a new key, the given sender, the XML as its text, the queue name as
 * its destination and an expiry a fixed default period ahead. It then writes the message through
 * the message store server. An already open data-access session is reused; otherwise one is opened
 * here, and only that one is closed afterwards. Validation and database failures each become a
 * UIProcessException naming the queue.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.messageStore.MessageStoreDBServer;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueWriter;
import com.lorvemex.messageService.message.IMessageKey;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageKey;
import com.lorvemex.messageService.message.TextMessage;

/**
 * Writes an XML text message to the named queue through the message store. The Success outcome is
 * returned even when inputs are missing; a failed write raises a UIProcessException.
 */
@Inputs(
		{
			@Input(name=SendMessageToQueueAction.MESSAGE_SENDER_ID_DATA_NAME, type=String.class),
			@Input(name=SendMessageToQueueAction.MESSAGE_XML_DATA_NAME, type=String.class),
			@Input(name=SendMessageToQueueAction.QUEUE_NAME_DATA_NAME, type=String.class),
		})
@Outcomes({
	"Success"
})
public class SendMessageToQueueAction implements IUIAction{

	private static final long serialVersionUID = 1L;


	// Public names and data types that let other code supply the sender, XML and queue name under
	// matching keys.
	public static final String MESSAGE_SENDER_ID_DATA_NAME = "lorvemex.maintenance.MessageSenderId";
	public static final IApplicationProcessDataType MESSAGE_SENDER_ID_DATA = new ApplicationProcessDataType(
		MESSAGE_SENDER_ID_DATA_NAME,
		String.class.getName());
	
	public static final String MESSAGE_XML_DATA_NAME = "lorvemex.maintenance.MessageXML";
	public static final IApplicationProcessDataType MESSAGE_XML_DATA = new ApplicationProcessDataType(
		MESSAGE_XML_DATA_NAME,
		String.class.getName());

	public static final String QUEUE_NAME_DATA_NAME = "lorvemex.messageService.QueueName";
	public static final IApplicationProcessDataType QUEUE_NAME_DATA = new ApplicationProcessDataType(
		QUEUE_NAME_DATA_NAME,
		String.class.getName());
	
	@Override
	public IApplicationProcessOutcome execute(
			IApplicationProcessData inputData,
			IApplicationProcessData outputData) throws UIProcessException,
			ApplicationProcessException {
		
		String messageSenderId = null;
		String messageXML = null;
		String queueName = null;
		MessageStoreDBServer server = new MessageStoreDBServer();
		IDataAccessSession session = null;
		// Set only when this method opened the session, which decides whether the finally block
		// closes it.
		boolean openedSession = false;
		
		if (inputData.containsNotNullData(MESSAGE_SENDER_ID_DATA))
		{
			messageSenderId = (String)inputData.getData(MESSAGE_SENDER_ID_DATA);
		}
		
		if (inputData.containsNotNullData(MESSAGE_XML_DATA))
		{
			messageXML = (String)inputData.getData(MESSAGE_XML_DATA);
		}

		// The queue name is looked up with CreateQueueObjectAction.QUEUE_NAME_DATA. It is
		// optional, so it may stay null and still be used as the destination and write target.
		if (inputData.containsNotNullData(CreateQueueObjectAction.QUEUE_NAME_DATA))
		{
			queueName = (String) inputData.getData(CreateQueueObjectAction.QUEUE_NAME_DATA);
		}
		
		// Only sender and XML decide whether a message is built and written; the queue name is not
		// part of this check.
		if (messageSenderId != null && messageXML != null )
		{			
			try
			{
				@SuppressWarnings({"unchecked", "rawtypes"})
				IMessageKey newKey = new MessageKey();
				// The key object is set on the message before any other property.
				ITextMessage<IMessageKey> message = new TextMessage();
				
				message.setKeyProperties(newKey);
				message.setSender(messageSenderId);
				message.setText(messageXML);
				message.setDestination(queueName);
				// The expiry is absolute milliseconds: with the clock at 1,000,000 and a period of
				// 60,000, the expiry becomes 1,060,000.
				message.setExpiryTime(System.currentTimeMillis() + LocalPersistentMessageQueueWriter.DEFAULT_MESSAGE_EXPIRY_PERIOD);
	
				// Use the current session if one is open, otherwise open a new one
				if (DataAccessContext.isSessionOpen())
				{
					session = DataAccessContext.getCurrentSession();
				}
				else
				{
					session = DataAccessContext.openSession();
					openedSession = true;
				}
	
				// The write happens after the session step above, so a session is open on the
				// context while the server runs.
				server.write(queueName, message);
				
			}
			catch (DatabaseException e)
			{

				// Database errors from opening the session or writing the message end here, with
				// the queue name in the text.
				throw new UIProcessException(e, "ErrorRunningAction", "Failed to write message to queue " + queueName);
				
			}
			catch (PropertyValidationException e)
			{
				
				// Raised when a message property is rejected while the message is being built.
				throw new UIProcessException(e, "ErrorRunningAction", "Failed to create message for queue " + queueName);
				
			}
			finally
			{
				 try {
					// Only a session opened here is closed; a current one stays open for its owner.
					if (openedSession)
					{
						session.close();
					}
				} catch (DatabaseException e) {
					// A close failure is printed and not rethrown, so the Success outcome below is
					// still returned.
					e.printStackTrace();
				}
			}
		}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}

}
