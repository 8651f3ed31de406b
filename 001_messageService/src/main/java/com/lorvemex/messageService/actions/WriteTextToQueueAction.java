/*
 * Sends one text message to a named queue through a message service session. The session, queue
 * name and message text are required inputs. The correlation id, sender, expiry time and reply-to
 * queue name are optional. The session supplies both the queue writer and an empty text message,
 * which is filled from the inputs. The session then converts the message before the writer writes
 * it. Any exception raised while sending is logged and becomes the Fail outcome.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessageServiceDataTypes;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;

@Inputs({ 	@Input(name="lorvemex.messageService.Session", type=IMessageServiceSession.class, required=true),
	  		@Input(name="lorvemex.coreUI.QueueName", type=String.class, required=true),
	  		@Input(name="lorvemex.messageService.CorrelationId", type=String.class),
	  		@Input(name="lorvemex.coreUI.MessageText", type=String.class, required=true),
	  		@Input(name="lorvemex.messageService.SenderId", type=String.class),
				@Input(name="lorvemex.coreUI.ExpiryTime", type=Integer.class),
				@Input(name=WriteTextToQueueAction.REPLY_TO_QUEUE_NAME_DATA_NAME, type=String.class)
			})
@Outputs({})
@Outcomes({ "Success",
	        "Fail" })
/**
 * This action is used to write a message of type ITextMessage to a queue via a message service session.
 */
public class WriteTextToQueueAction implements IUIAction
{

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = Logger.getLogger(WriteTextToQueueAction.class);



	// This is an action-specific data type for the reply-to queue name, declared as an optional
	// String input above.
	public static final String REPLY_TO_QUEUE_NAME_DATA_NAME = "lorvemex.messageService.ReplyToQueueName";
	public static final IApplicationProcessDataType REPLY_TO_QUEUE_NAME_DATA = new ApplicationProcessDataType(
			REPLY_TO_QUEUE_NAME_DATA_NAME, String.class.getName());


	@Override
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
			IApplicationProcessData outputData) throws UIProcessException,
			ApplicationProcessException
	{

		//Inputs
		IMessageServiceSession session = null;
		String queueName = null;
		String correlationId = null;
		String messageText = null;
		String sender = null;
		Integer expiryTime = null;
		String replyToQueueName = null;

		//Get Inputs
		session = (IMessageServiceSession) UIActionFunctions.getRequiredDataItem(
				inputData, MessageServiceDataTypes.SESSION_DATA);

		// Inputs are read outside the try block, so any exception from reading a required item
		// propagates to the caller instead of yielding Fail.
		queueName = (String) UIActionFunctions.getRequiredDataItem(
				inputData, CoreUIDataTypes.QUEUE_NAME_DATA);

		// Optional items can be null, and they are passed to the message setters as they are,
		// except for the expiry time.
		correlationId = (String) UIActionFunctions.getOptionalDataItem(
				inputData, MessageServiceDataTypes.CORRELATION_ID_DATA);

		messageText = (String) UIActionFunctions.getRequiredDataItem(
				inputData, CoreUIDataTypes.MESSAGE_TEXT_DATA);

		sender = (String) UIActionFunctions.getOptionalDataItem(
				inputData, MessageServiceDataTypes.SENDER_ID_DATA);

		expiryTime = (Integer) UIActionFunctions.getOptionalDataItem(
				inputData, CoreUIDataTypes.EXPIRY_TIME_DATA);

		replyToQueueName = (String) UIActionFunctions.getOptionalDataItem(
				inputData, REPLY_TO_QUEUE_NAME_DATA);

		try
		{
			// The writer is looked up by queue name before the message is built. A failure in this
			// lookup is reported through the Fail path below.
			IMessageWriter<IMessage> writer = (IMessageWriter) session.getQueueWriter(queueName);
			ITextMessage message = session.createTextMessage();

			message.setDestination(queueName);
			message.setCorrelationId(correlationId);
			message.setText(messageText);
			message.setSender(sender);
			message.setReplyTo(replyToQueueName);
			// Expiry is set only when supplied, so a message without it keeps whatever expiry the
			// session gave the newly created message.
			if(expiryTime != null){
				message.setExpiryTime(expiryTime);
			}

			LOGGER.log(300, "Sending message to " + queueName + " content: " + message.getText());

			// The written object is the session's conversion of the text message, not the text
			// message itself.
			writer.write(session.convertMessage(message));
		}
		catch(Exception e)
		{
			// Every exception type from the writer lookup, message building, conversion or write
			// is caught here. Each is logged with the queue name and returned as Fail rather than
			// thrown.
			LOGGER.log(1000, "Failed to write message to queue: " +
					queueName, e);
			return CoreUIOutcomes.FAIL_OUTCOME;
		}

		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}
}
