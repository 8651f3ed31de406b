/*
 * Removes one client's subscription to notifications for a message queue. The client id, queue id
 * and queue name are each read from the process input data only when present and not null. When
 * all three are present, a LocalPersistentMessageQueueInformation is built from the queue id and
 * name and asked to unsubscribe the client. When any input is missing, nothing is done.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

/*
 * For the queue specifed by the inputs unsubscribe the specified client from receiving notifications about this queue
 * 
 */
@Inputs({ 	@Input(name=UnsubscribeFromQueueAction.CLIENT_ID_DATA_NAME, type=String.class),
			@Input(name=UnsubscribeFromQueueAction.QUEUE_ID_DATA_NAME, type=String.class),
			@Input(name=UnsubscribeFromQueueAction.QUEUE_NAME_DATA_NAME, type=String.class)
			})
@Outcomes({ "Success" })
public class UnsubscribeFromQueueAction implements IUIAction
{
	
	private static final long serialVersionUID = 1L;
	
	//Data names
	public static final String CLIENT_ID_DATA_NAME = "lorvemex.messageService.ClientId";
	// Each data name is paired with a data type that records String as its value class. The input
	// lookups in execute use these data types rather than the bare names.
	public static final IApplicationProcessDataType CLIENT_ID_DATA = new ApplicationProcessDataType(
	                                    CLIENT_ID_DATA_NAME, String.class.getName());

	public static final String QUEUE_ID_DATA_NAME = "lorvemex.messageService.QueueId";
	public static final IApplicationProcessDataType QUEUE_ID_DATA = new ApplicationProcessDataType(
	                                    QUEUE_ID_DATA_NAME, String.class.getName());
	
	public static final String QUEUE_NAME_DATA_NAME = "lorvemex.messageService.QueueName";
	public static final IApplicationProcessDataType QUEUE_NAME_DATA = new ApplicationProcessDataType(
	                                    QUEUE_NAME_DATA_NAME, String.class.getName());
	
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
											  IApplicationProcessData outputData)
												throws UIProcessException,
												       ApplicationProcessException
	{
		//Inputs
		String clientId = null;
		String queueId = null;
		String queueName = null;
		IMessageQueueInformation queueObject = null;
		
		//Get Inputs
		if(inputData.containsNotNullData(CLIENT_ID_DATA))
			clientId = (String) inputData.getData(CLIENT_ID_DATA);
		
		// An input that is absent or null leaves its local variable null. Such a value is not an
		// error here; it only stops the unsubscribe step below.
		if(inputData.containsNotNullData(QUEUE_ID_DATA)){
			queueId = (String) inputData.getData(QUEUE_ID_DATA);
		}
		
		if(inputData.containsNotNullData(QUEUE_NAME_DATA)){
			queueName = (String) inputData.getData(QUEUE_NAME_DATA);
		}
		
		//Validate inputs
		if(clientId != null && queueId != null && queueName != null){
			// The queue information object is built from the id and name alone and lives only for
			// this call. The unsubscribe is delegated to it for the given client id.
			queueObject = new LocalPersistentMessageQueueInformation(queueId, queueName);
			queueObject.unsubscribe(clientId);
		}
		// Success is returned on both paths, so the outcome does not show whether an unsubscribe
		// actually ran.
		return CoreUIOutcomes.SUCCESS_OUTCOME;	
	}

}
