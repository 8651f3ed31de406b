/*
 * Records a delivery receipt in the sequenced message store when the input message is a receipt,
 * using a transaction begun on the current data-access session. A missing or null message raises a
 * MissingData error. Any other message type returns Success with no database work. Database
 * failures from the store write and from the commit or rollback are all turned into a
 * UIProcessException.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.messageStore.ISequencedMessageStoreServer;
import com.lorvemex.messageService.database.messageStore.SequencedMessageStoreDBServer;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;

@Inputs(
		{
			@Input(name="lorvemex.messageService.Message", type=IMessage.class, required=true),
			}
		)
@Outputs(
		{
			
		}
		)
@Outcomes("Success")
public class ProcessReceiptAction implements IUIAction
{

	private static final long serialVersionUID = 1L;

	// Logs each receipt at level 400 with its destination, correlation id and sender before the
	// store write.
	private static Logger logger = Logger.getLogger(ProcessReceiptAction.class.getName());
	
	public IApplicationProcessOutcome execute(
		IApplicationProcessData inputData,
		IApplicationProcessData outputData)
		throws UIProcessException, ApplicationProcessException
	{

		IMessage message = null;
		
		if (inputData.containsNotNullData("lorvemex.messageService.Message"))
		{
			message = (IMessage)inputData.getData("lorvemex.messageService.Message");
			try
			{
				if (message instanceof IReceipt)
				{
					// Set only after recordReceipt returns, so the finally block commits only a
					// completed write and rolls back everything else.
					boolean success = false;
					IDataAccessSession session = null;
					IDataAccessTransaction transaction = null;
					try
					{
						// The session is taken from the context and is never closed here; only the
						// transaction begun on it is ended in this method.
						session = DataAccessContext.getCurrentSession();
						transaction = session.beginTransaction();
						
						ISequencedMessageStoreServer server = new SequencedMessageStoreDBServer();
						
						logger.log(
							400,
							"Processing receipt for: " + message.getDestination() + 
							" id: " + message.getCorrelationId() +
							" from: " + message.getSender());
						
						server.recordReceipt(
							message.getDestination(),
							message.getSender(),
							message.getCorrelationId(),
							message.getSender());

						success = true;
					}
					catch (DatabaseException e)
					{
						throw new UIProcessException();
					}
					finally
					{
						// Commit runs inside the finally block, so a DatabaseException it throws
						// escapes to the outer catch rather than the inner one.
						if (success)
						{
							transaction.commit();
						}
						else if (transaction != null)
						{
							transaction.rollback();
						}
					}
				}
			}
			catch (DatabaseException e)
			{
				// Catches database errors raised by commit or rollback in the finally block above.
				throw new UIProcessException();
			}
			// Reached for receipts and for non-receipt messages alike.
			return CoreUIOutcomes.SUCCESS_OUTCOME;
		}
		else
		{
			throw new UIProcessException(
				"MissingData",
				"The variable 'lorvemex.messageService.Message' is required as an input");
		}

	}
}
