/*
 * Starts the message store's purge of expired messages as a UI action. The action reads an
 * optional idle sleep time in seconds and a batch size from its inputs, and each missing or null
 * input falls back to its default. It then finds the message store server by the message entity
 * name and asks it to start purging with those two values. It ends with the success outcome unless
 * the server lookup fails.
 */
package com.lorvemex.messageService.database.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.Message;

@Inputs({
	@Input(name="lorvemex.messageService.PurgeIdleSleepTimeSecs", type=Integer.class),
	@Input(name="lorvemex.messageService.PurgeTransactionSize", type=Integer.class)})
@Outputs({
	})
@Outcomes({"Success"})
public class StartMessagePurging implements IUIAction {

	private static final long serialVersionUID = 1L;
	// Used when no idle sleep input is given; with neither input set, the purge starts with (30,
	// 10).
	private static final int DEFAULT_IDLE_SLEEP_TIME_SECS = 30;
	private static final int DEFAULT_TRANSACTION_SIZE = 10;
	
	private static Logger logger = Logger.getLogger(StartMessagePurging.class.getName());

	@Override
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
			throws UIProcessException, ApplicationProcessException {

		Integer purgeIdleSleepTimeSecs = DEFAULT_IDLE_SLEEP_TIME_SECS;
		if (inputData.containsNotNullData("lorvemex.messageService.PurgeIdleSleepTimeSecs"))
		{
			// The cast requires the caller to have stored an Integer under this key; any other
			// type fails here with a ClassCastException.
			purgeIdleSleepTimeSecs = (Integer) inputData.getData("lorvemex.messageService.PurgeIdleSleepTimeSecs");
		}
		Integer purgeTransactionSize = DEFAULT_TRANSACTION_SIZE;
		if (inputData.containsNotNullData("lorvemex.messageService.PurgeTransactionSize"))
		{
			purgeTransactionSize = (Integer) inputData.getData("lorvemex.messageService.PurgeTransactionSize");
		}
		
		
		IMessageStoreServer<?,?> messageStoreServer;
		try {
			messageStoreServer = (IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME);
			messageStoreServer.startPurgeThread(purgeIdleSleepTimeSecs,purgeTransactionSize);
		} catch (UnknownServerException e) {
			throw new UIProcessException("ErrorRunningAction", "Failed to create message server to start purging.");
		}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}

}
