/*
 * Sends one bytes message. The payload, producer and session come from the input data; the session
 * creates an empty BytesMessage, the payload is written into its body, and the producer sends it
 * to the destination it was created for. No output data is set; failures are wrapped in a
 * UIProcessException, otherwise the outcome is Success.
 */
package com.lorvemex.messageService.JMS.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;

import javax.jms.BytesMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

@Inputs({
	@Input(name = "lorvemex.messageService.MessageBytes", type = byte[].class),
	@Input(name = "lorvemex.messageService.JMSProducer", type = MessageProducer.class),
	@Input(name = "lorvemex.messageService.JMSSession", type = Session.class),
})
@Outputs({
})
@Outcomes({
	"Success"
})
public class SendJMSBytesMessageAction implements IUIAction
{
    private static final long serialVersionUID = 1L;

    public IApplicationProcessOutcome execute( IApplicationProcessData inputData, IApplicationProcessData outputData )
    		throws UIProcessException, ApplicationProcessException 
    {
    	byte[] data = (byte[])inputData.getData(MessageServiceDataTypes.MESSAGE_BYTES_DATA);
    	MessageProducer producer = (MessageProducer)inputData.getData(MessageServiceDataTypes.JMS_PRODUCER_DATA);
    	Session session = (Session)inputData.getData(MessageServiceDataTypes.JMS_SESSION_DATA);
    	try
    	{
    	    BytesMessage jmsMessage = session.createBytesMessage();
    	    // writeBytes appends the whole array to the body; a null payload throws here, and the
    	    // catch wraps that error.
    	    jmsMessage.writeBytes(data);

    		// No delivery mode, priority or time to live is given, so the producer's defaults
    		// apply.
    		producer.send(jmsMessage);
    	}
    	catch (Exception e)
    	{
    		throw new UIProcessException(e, "ErrorRunningAction", "Failed to send message to JMS.");    		
    	}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

}
