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
import com.lorvemex.messageService.message.ITextMessage;

/**
 * Will create a message based on the input object, The input object can be either a String or a 
 * IMessage. If the input object is a  String a text message will be created, if it
 * is a IMesssage, it will be copied into the session.
 * <p>
 * <tt>Input:</tt> {@link MessageServiceDataTypes#SESSION_DATA} - A session will be used to create the new message (mandatory).
 * <br>
 * <tt>Input:</tt> {@link CoreUIDataTypes#OBJECT_DATA} - A message or text to create the new message from (mandatory).
 * <br>
 * <tt>Output:</tt> {@link MessageServiceDataTypes#MESSAGE_DATA} - The newly created message.
 * </p>
 */
@Inputs(
	{
		// The input names must match the data type names read in execute; the process framework
		// binds inputs by these strings.
		@Input(name="lorvemex.messageService.Session", type=IMessageServiceSession.class),
		@Input(name="lorvemex.coreUI.Object", type=Object.class) 
	})
@Outputs(@Output(name="lorvemex.messageService.Message", type=IMessage.class))
@Outcomes("Success")
public class CreateMessageAction implements IUIAction {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * @see com.lorvemex.coreUI.actions.IUIAction#execute(com.lorvemex.core.application.process.IApplicationProcessData,
	 * 		com.lorvemex.core.application.process.IApplicationProcessData)
	 */
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData) throws UIProcessException, ApplicationProcessException {
		IMessage message;
		// A missing session gives a null here, and a NullPointerException follows once the input
		// is a String or an IMessage.
		IMessageServiceSession session = (IMessageServiceSession) inputData.getData(MessageServiceDataTypes.SESSION_DATA);
		Object obj = inputData.getData(CoreUIDataTypes.OBJECT_DATA);
		try {
			// Any input that is neither an IMessage nor a String, including null, sets no output
			// and still returns Success.
			if (obj instanceof IMessage) {
				// An existing message is converted through the session rather than passed on, so
				// the output belongs to this session.
				message = session.convertMessage((IMessage) obj);
				outputData.setData(MessageServiceDataTypes.MESSAGE_DATA, message);
			} else if (obj instanceof String) {
				// A String input becomes the body of a new text message; an empty string still
				// yields a message.
				ITextMessage textMessage = session.createTextMessage();
				textMessage.setText((String) obj);
				outputData.setData(MessageServiceDataTypes.MESSAGE_DATA, textMessage);
			}
		} catch (QueueException qe) {
			// Queue and validation failures are both rethrown under the same error key, so callers
			// cannot tell them apart by key.
			throw new UIProcessException(qe, "ErrorRunningAction", "Error creating message.");
		} catch (PropertyValidationException e) {
			throw new UIProcessException(e, "ErrorRunningAction", "Error creating message");
		}

		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}
}
