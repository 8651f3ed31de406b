/*
 * Deletes one message by id from a locally persisted queue and reports a database failure as the
 * Fail outcome rather than raising it. Both ids are read through the required-data helper. The
 * queue id is passed as both constructor arguments of the queue information object, which then
 * performs the removal in a single call. Three data names and types are published for other code
 * to use; this action reads only the queue and message ids.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

/**
 * Action to remove a message from a queue given the message id and queue id
 * 
 */
@Inputs(
	{
		@Input(name=RemoveMessageFromQueueAction.MESSAGE_ID_DATA_NAME, type=String.class),
		@Input(name=RemoveMessageFromQueueAction.QUEUE_ID_DATA_NAME, type=String.class)
	}	
)
@Outputs(
	{}
)
@Outcomes(
	{
		"Fail",
		"Success"
	}
)
public class RemoveMessageFromQueueAction implements IUIAction
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(RemoveMessageFromQueueAction.class);
	
	// Each public name string is paired with a data type of the same name and a String value
	// class, for lookups made by type.
	public static final String QUEUE_ID_DATA_NAME = "lorvemex.coreUI.QueueId";
	public static final IApplicationProcessDataType QUEUE_ID_DATA = new ApplicationProcessDataType(
		QUEUE_ID_DATA_NAME,
		String.class.getName());

	public static final String MESSAGE_ID_DATA_NAME = "lorvemex.coreUI.MessageId";
	public static final IApplicationProcessDataType MESSAGE_ID_DATA = new ApplicationProcessDataType(
		MESSAGE_ID_DATA_NAME,
		String.class.getName());

	public static final String QUEUE_MESSAGE_DATA_NAME = "lorvemex.coreUI.QueueMessage";
	public static final IApplicationProcessDataType QUEUE_MESSAGE_DATA = new ApplicationProcessDataType(
		QUEUE_MESSAGE_DATA_NAME,
		String.class.getName());

	public IApplicationProcessOutcome execute(
		IApplicationProcessData inputData,
		IApplicationProcessData outputData)
		throws UIProcessException, ApplicationProcessException
	{
		// Both ids are fetched before any queue object is built, so input handling in the helper
		// happens before any database work.
		String queueId = (String)UIActionFunctions.getRequiredDataItem(inputData, QUEUE_ID_DATA);
		String messageId = (String)UIActionFunctions.getRequiredDataItem(inputData, MESSAGE_ID_DATA);
		
		// The same queue id fills both constructor arguments.
		IMessageQueueInformation queueObject = new LocalPersistentMessageQueueInformation(queueId, queueId);
	
		try 
		{
			queueObject.removeMessage(messageId);
			return CoreUIOutcomes.SUCCESS_OUTCOME;
		}
		catch (DatabaseException e)
		{
			// Logged at level 1000 with the exception, and then the failure is reported only
			// through the Fail outcome, so callers must branch on it.
			LOGGER.log(1000, "Failed to remove message from queue", e);
			return CoreUIOutcomes.FAIL_OUTCOME;
		}
	
	}
}
