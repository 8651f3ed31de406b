/*
 * Blocks for up to a timeout until a multicast notification names one of the configured source
 * queues. Configured entries are either plain queue-name strings or IQueueConnectorWorkItem
 * objects whose source queue name is used. A first loop waits on the subscriber with the time
 * still left until acceptMessage reports a matching "QueueChanged" notification. A second loop
 * then takes any messages already available without blocking, still within the same deadline.
 * Matching queue names are added to the caller's change list, which is passed back as output, and
 * the outcome is Success or Timeout.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.application.process.NoApplicationDataElementException;
import com.lorvemex.core.net.IMulticastMessage;
import com.lorvemex.core.net.IMulticastSubscriber;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.queueConnector.IQueueConnectorWorkItem;

import java.io.IOException;
import java.util.List;

@Inputs({ 	@Input(name="lorvemex.coreUI.WaitTimeMs", type=Integer.class),
			@Input(name="lorvemex.messageService.ConfiguredQueueConnectionsList", type=List.class, required=true),
			@Input(name="lorvemex.messageService.QueueMonitorChangeList", type=List.class),
			@Input(name="lorvemex.core.MulticastSubscriber", type=IMulticastSubscriber.class, required=true)
			})
@Outputs(@Output(name="lorvemex.messageService.QueueMonitorChangeList", type=List.class))
@Outcomes({"Success",
	"Timeout" })
public class WaitForQueueNotificationAction implements IUIAction
{

	private static final long serialVersionUID = 1L;

	// This default wait of 1000 ms is used when no wait time is supplied, or when reading it
	// fails.
	private static final int DEFAULT_TIMEOUT = 1000;

    private static final String QUEUE_CHANGED = "QueueChanged";

    private static final Logger logger = Logger.getLogger(WaitForQueueNotificationAction.class);

    // The same change list can be given as input and is returned as output, so names collect in
    // one list across repeated calls.
    public static final String CHANGES_LIST_DATA_NAME = "lorvemex.messageService.QueueMonitorChangeList";
    public static final IApplicationProcessDataType CHANGES_LIST_DATA = new ApplicationProcessDataType(
    							CHANGES_LIST_DATA_NAME, List.class.getName());

    public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
			IApplicationProcessData outputData)
			throws UIProcessException, ApplicationProcessException {

		List<Object> connectionsList = null;

		if(inputData.containsNotNullData(
				"lorvemex.messageService.ConfiguredQueueConnectionsList"))
		{
			connectionsList = (List<Object>) inputData.getData(
					"lorvemex.messageService.ConfiguredQueueConnectionsList");

			List<Object> changesList = null;

			if(inputData.containsNotNullData(CHANGES_LIST_DATA)){
				changesList = (List<Object>) inputData.getData(CHANGES_LIST_DATA);
			}

			IMulticastSubscriber multicastSubscriber = null;
			if(inputData.containsNotNullData("lorvemex.core.MulticastSubscriber"))
			{
				multicastSubscriber = (IMulticastSubscriber) inputData.getData("lorvemex.core.MulticastSubscriber");
			}
			else
			{
				throw new UIProcessException("MissingData",
				    "The variable 'lorvemex.core.MulticastSubscriber' is required as an input");
			}

			int timeout = DEFAULT_TIMEOUT;

			if(inputData.containsNotNullData(CoreUIDataTypes.WAIT_TIME_MS))
			{
				try{
					// If the wait-time lookup throws NoApplicationDataElementException, the
					// default timeout is kept.
					timeout = (Integer)inputData.getData(CoreUIDataTypes.WAIT_TIME_MS);
				}
				catch(NoApplicationDataElementException e){
					//Do nothing
				}
			}

			// This builds a log-only text of the source queue names. An entry that is neither a
			// String nor a work item adds "null". For entries "a" and "b" the text is ",a,b", and
			// the leading comma is then cut to give "a,b".
			String waitingOnQueues = "";
			for (Object item : connectionsList) {
				String fromQueueName = null;
				if(item instanceof String){
					fromQueueName = item.toString();
				}
				else if(item instanceof IQueueConnectorWorkItem){
					fromQueueName = ((IQueueConnectorWorkItem)item).getFromQueueName();
				}
				waitingOnQueues += "," + fromQueueName;
			}

			// An empty connections list leaves the text empty, and this length check keeps
			// substring(1) from failing on it.
			if(waitingOnQueues.length() > 0){
				waitingOnQueues = waitingOnQueues.substring(1);
			}

			boolean foundMessage = false;

			try{

				IMulticastMessage message;

				if(logger.isDebugEnabled()){

					if(timeout > 0)
						logger.log(400, "Waiting for notification for queues: " + waitingOnQueues);
					else
						logger.log(400, "Checking for notification for queues: " + waitingOnQueues);
				}

				long startTime = System.currentTimeMillis();

				//Wait for messages while not timed out
				while(!DateUtils.testTimeout(startTime,
											 System.currentTimeMillis(),
											 timeout)){
					// The remaining wait is recomputed on every pass, so repeated ignored messages
					// cannot stretch the total wait. For example, with a start of 10000, a timeout
					// of 1000 and a current time of 10300, the next wait is 700 ms. A zero or
					// negative timeout exits the loop here before any blocking receive.
					int timeoutRemaining = (int)((startTime + timeout)
									 			- System.currentTimeMillis());
					if(timeoutRemaining <= 0)
						break;

					message = multicastSubscriber.receiveMessageWait(timeoutRemaining);

					foundMessage = acceptMessage(message, changesList, connectionsList);

					if(foundMessage){
						break;
					}
				}

				//get all available message but still abide by the timeout
				while(!DateUtils.testTimeout(startTime,
											 System.currentTimeMillis(),
											 timeout)){
					// receiveMessage is used without a wait; a null result means nothing more is
					// queued, which ends the drain.
					message = multicastSubscriber.receiveMessage();

					if(message == null)
					{
						break;
					}

					// The results are OR-ed, so a non-matching message drained later cannot clear
					// a match that was already found.
					foundMessage |= acceptMessage(message, changesList, connectionsList);
				}

				if(foundMessage){
					if(changesList != null)
						outputData.setData(CHANGES_LIST_DATA, changesList);

					return CoreUIOutcomes.SUCCESS_OUTCOME;
				}

			}
			catch(IOException e){

				throw new ApplicationProcessException(e);
			}
			// Timeout is returned whenever no configured queue was matched, even if messages for
			// other topics or queues arrived.
			return CoreUIOutcomes.TIMEOUT_OUTCOME;
		}
		else
			throw new UIProcessException("MissingData",
										 "The variable 'lorvemex.messageService.ConfiguredQueueConnectionsList' is required as an input");
	}

	// A message matches only when its topic is "QueueChanged" and its text equals one of the
	// source queue names. The method returns at the first matching entry, after logging an
	// "ignoring" line for each earlier entry that did not match. When the change list is non-null,
	// the matched name is appended to it. A null message returns false and logs nothing.
	private boolean acceptMessage(IMulticastMessage message, List<Object> changesList,
			List<Object> connectionsList) {
		if(message != null && message.getTopic().equals(QUEUE_CHANGED)){

			for (Object item : connectionsList) {
				String fromQueueName = null;
				if(item instanceof String){
					fromQueueName = item.toString();
				}
				else if(item instanceof IQueueConnectorWorkItem){
					fromQueueName = ((IQueueConnectorWorkItem)item).getFromQueueName();
				}
				if(fromQueueName != null && fromQueueName.equals(message.getText())){

					if(changesList != null)
						changesList.add(message.getText());

					logger.log(300, "Queue notification received for queue: " + fromQueueName);
					return true;
				}
				else{
					logger.log(400, "Ignoring notification for queue: " + fromQueueName);
				}
			}
		}
		else if(message != null)
		{
			logger.log(400, "Ignoring notification for topic: " + message.getTopic());
		}
		return false;
	}

}
