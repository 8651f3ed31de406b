/*
 * Builds a message producer for a queue. The destination name and a JMS session come from the
 * input data, and the session creates a queue reference with that name and a producer bound to it.
 * The producer is stored in the output data under the producer key for the send action to use. Any
 * failure while creating the queue or producer is wrapped in a UIProcessException; success yields
 * the Success outcome.
 */
package com.lorvemex.messageService.JMS.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;

import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;

@Inputs({
	@Input(name = "lorvemex.messageService.Destination", type = String.class),
	@Input(name = "lorvemex.messageService.JMSSession", type = Session.class)
})
@Outputs({
	@Output(name = "lorvemex.messageService.JMSProducer", type = MessageProducer.class)
})
@Outcomes({
	"Success"
})
public class InitialiseJMSProducerAction implements IUIAction
{
    private static final long serialVersionUID = 1L;

    public IApplicationProcessOutcome execute( IApplicationProcessData inputData, IApplicationProcessData outputData )
    		throws UIProcessException, ApplicationProcessException 
    {
    	// The destination is read before the try, so an error in this cast is not wrapped in a
    	// UIProcessException.
    	String destination = (String)inputData.getData(MessageServiceDataTypes.DESTINATION_DATA);
    	try
    	{
    		Session session = (Session)inputData.getData(MessageServiceDataTypes.JMS_SESSION_DATA);
    		// The destination string is always used as a queue name, so messages from this
    		// producer never go to a topic.
    		Destination jmsDest = session.createQueue(destination);
    		MessageProducer producer = session.createProducer(jmsDest);
 
    		// The producer is tied to this queue, so a send through it needs no destination
    		// argument.
    		outputData.setData(MessageServiceDataTypes.JMS_PRODUCER_DATA, producer);
    	}
    	catch (Exception e)
    	{
    		throw new UIProcessException(e, "ErrorRunningAction", "Failed to initialise JMS Producer.");    		
    	}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

}
