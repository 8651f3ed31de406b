/*
 * Looks up a single message by ID in a queue and places it in the output data. execute reads the
 * queue ID, the message ID and an optional message entity QName through the optional-data helper.
 * It builds a local persistent queue-information object for that queue and asks it for the
 * message. If either ID is missing, nothing is written and the action still returns Success.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

import javax.xml.namespace.QName;

/**
 * Extracts a specific message from the input queue.
 * <p>
 * <tt>Input:</tt> {@link GetMessageFromQueueObjectAction#QUEUE_ID_DATA} - The ID of the queue.
 * <br>
 * <tt>Input:</tt> {@link GetMessageFromQueueObjectAction#MESSAGE_ID_DATA} - The ID of the message.
 * <br>
 * <tt>Input:</tt> {@link GetMessageFromQueueObjectAction#MESSAGE_ENTITY_QNAME_DATA} - The message entity QName (optional).
 * <br>
 * <tt>Output:</tt> {@link GetMessageFromQueueObjectAction#QUEUE_MESSAGE_DATA} - The message from the queue that's been found
 * with the associated ID.
 * </p>
 */
@Inputs( 
	     {
	      @Input(name=GetMessageFromQueueObjectAction.QUEUE_ID_DATA_NAME, type=String.class),
	      @Input(name=GetMessageFromQueueObjectAction.MESSAGE_ID_DATA_NAME, type=String.class),
	      @Input(name=GetMessageFromQueueObjectAction.MESSAGE_ENTITY_QNAME_DATA_NAME, type=QName.class)
	     })

@Outputs (
{
	@Output(name=GetMessageFromQueueObjectAction.QUEUE_MESSAGE_DATA_NAME, type=String.class)
})
@Outcomes("Success")
public class GetMessageFromQueueObjectAction implements IUIAction 
{
	private static final long serialVersionUID = 1L;

	// These keys use the lorvemex.coreUI prefix, so QUEUE_ID_DATA here names a different data-bus
	// slot from CreateQueueObjectAction.QUEUE_ID_DATA, which is "lorvemex.messageService.QueueId";
	// the two are not interchangeable.
	public static final String QUEUE_ID_DATA_NAME = "lorvemex.coreUI.QueueId";
	public static final IApplicationProcessDataType QUEUE_ID_DATA = new ApplicationProcessDataType(QUEUE_ID_DATA_NAME, String.class.getName());
	
	public static final String MESSAGE_ID_DATA_NAME = "lorvemex.coreUI.MessageId";
	public static final IApplicationProcessDataType MESSAGE_ID_DATA = new ApplicationProcessDataType(MESSAGE_ID_DATA_NAME, String.class.getName());
	
	public static final String QUEUE_MESSAGE_DATA_NAME = "lorvemex.coreUI.QueueMessage";
	public static final IApplicationProcessDataType QUEUE_MESSAGE_DATA =
			new ApplicationProcessDataType(QUEUE_MESSAGE_DATA_NAME, String.class.getName());
	
	public static final String MESSAGE_ENTITY_QNAME_DATA_NAME = "lorvemex.coreUI.MessageEntityQName";
	public static final IApplicationProcessDataType MESSAGE_ENTITY_QNAME_DATA =
			new ApplicationProcessDataType(MESSAGE_ENTITY_QNAME_DATA_NAME, QName.class.getName());
	
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
			throws ApplicationProcessException 
	{
		// Take necessary data from the data bus
		String queueId = (String) UIActionFunctions.getOptionalDataItem(inputData, QUEUE_ID_DATA);
		String messageId = (String) UIActionFunctions.getOptionalDataItem(inputData, MESSAGE_ID_DATA);
		QName messageEntityQName = (QName) UIActionFunctions.getOptionalDataItem(inputData, MESSAGE_ENTITY_QNAME_DATA);
		
		// Both IDs only need to be non-null, so an empty string still passes this check, unlike
		// the notEmpty test in CreateQueueObjectAction.
		if (messageId != null && queueId != null)
		{
			// The queue ID is passed as both the queue's ID and its name. A supplied entity QName
			// selects the three-argument constructor; otherwise the two-argument constructor is
			// used and the entity type is left to that class.
			IMessageQueueInformation queueObject = 
				(messageEntityQName != null) ? new LocalPersistentMessageQueueInformation(queueId, queueId, messageEntityQName) :
				new LocalPersistentMessageQueueInformation(queueId, queueId);
			// Whatever getMessage returns for the message ID is written as the output, with no
			// check on the value.
			outputData.setData (QUEUE_MESSAGE_DATA, queueObject.getMessage(messageId));
		}
		
		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}
}
