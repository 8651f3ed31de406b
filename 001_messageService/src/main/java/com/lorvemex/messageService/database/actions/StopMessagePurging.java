/*
 * Stops the message store's purge of expired messages as a UI action with no inputs or outputs. It
 * finds the message store server by the message entity name, calls its stop method and returns the
 * success outcome.
 */
package com.lorvemex.messageService.database.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.Message;

	@Inputs({
		}
	)
	@Outputs({
		}
	)
	@Outcomes({"Success"})
	public class StopMessagePurging implements IUIAction {

		private static final long serialVersionUID = 1L;

		private static Logger logger = Logger.getLogger(StopMessagePurging.class.getName());

		@Override
		public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
				throws UIProcessException, ApplicationProcessException {

			IMessageStoreServer<?,?> messageStoreServer;
			try {
				// The server is looked up again on every run; the action keeps no reference to it
				// between runs.
				messageStoreServer = (IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME);
				messageStoreServer.stopPurgeThread();
			} catch (UnknownServerException e) {
				// An unknown server is reported as a UI process error with the same error code the
				// start action uses.
				throw new UIProcessException("ErrorRunningAction", "Failed to create message server to stop purging.");
			}
			return CoreUIOutcomes.SUCCESS_OUTCOME;
		}

	}
