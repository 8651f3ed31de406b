/*
 * Creates a receipt message that answers the input message and writes it to the output under the
 * message data type. The session supplies the new message. Its correlation ID is copied from the
 * input message and its destination is set to the input's reply-to address, so the receipt goes
 * back to the sender and can be matched to the original. Queue and property-validation errors are
 * rethrown as UIProcessException with the "ErrorRunningAction" key.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessageServiceDataTypes;
import com.lorvemex.messageService.message.IMessage;

/**
 * Create a receipt message for the input message.
 * <p>
 * <tt>Input:</tt> {@link MessageServiceDataTypes#SESSION_DATA} - A session will be used to create the new message (mandatory).
 * <br>
 * <tt>Input:</tt> {@link CoreUIDataTypes#MESSAGE_DATA} - A message to create reply from (mandatory).
 * <br>
 * <tt>Output:</tt> {@link MessageServiceDataTypes#MESSAGE_DATA} - A new reply message.
 * </p>
 */
@Inputs(
	{
		@Input(name="lorvemex.messageService.Session", type=IMessageServiceSession.class),
		@Input(name="lorvemex.coreUI.Message", type=String.class) 
	})
@Outputs(@Output(name="lorvemex.messageService.Message", type=IMessage.class))
@Outcomes("Success")
public class CreateReceiptMessageAction implements IUIAction {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * @see com.lorvemex.coreUI.actions.IUIAction#execute(com.lorvemex.core.application.process.IApplicationProcessData,
	 * 		com.lorvemex.core.application.process.IApplicationProcessData)
	 */
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
			IApplicationProcessData outputData) throws UIProcessException,
			ApplicationProcessException {



	    IMessageServiceSession session = 
	    	(IMessageServiceSession) inputData.getData(MessageServiceDataTypes.SESSION_DATA);
	    
	    // Both inputs are read directly rather than through the optional-data helper, and the code
	    // treats them as present; neither is checked for null.
	    IMessage message = (IMessage) inputData.getData(CoreUIDataTypes.MESSAGE_DATA);

		try
		{
		    // The output is set only after both properties have been copied, so a validation
		    // failure leaves no half-built receipt in the output data.
		    IMessage ack = session.createReceiptMessage();
			ack.setCorrelationId(message.getCorrelationId());
	        ack.setDestination(message.getReplyTo());
	        
			outputData.setData(MessageServiceDataTypes.MESSAGE_DATA, ack);
		}
		catch (QueueException qe)
		{
			throw new UIProcessException(qe, "ErrorRunningAction", "Eror creating message.");
		} catch (PropertyValidationException e) 
		{
			throw new UIProcessException(e, "ErrorRunningAction", "Eror creating message");
		}
		
		// Success is the only outcome returned; every failure leaves by exception.
		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}
}
