/*
 * Builds a message consumer for a queue. The destination name and a JMS session come from the
 * input data, and the session creates a queue reference with that name and a consumer on it. The
 * consumer is stored in the output data under the consumer key, where the read action picks it up.
 * Any failure while creating the queue or consumer is wrapped in a UIProcessException; success
 * yields the Success outcome.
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
import javax.jms.MessageConsumer;
import javax.jms.Session;

@Inputs({
	@Input(name = "lorvemex.messageService.Destination", type = String.class),
	@Input(name = "lorvemex.messageService.JMSSession", type = Session.class)
})
@Outputs({
	@Output(name = "lorvemex.messageService.JMSConsumer", type = MessageConsumer.class)
})
@Outcomes({
	"Success"
})
public class InitialiseJMSConsumerAction implements IUIAction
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
    		// The destination string is always used as a queue name, so this action cannot consume
    		// from a topic.
    		Destination jmsDest = session.createQueue(destination);
    		MessageConsumer consumer = session.createConsumer(jmsDest);
 
    		// The consumer lives on the given session, so it stops working once that session or
    		// its connection is closed.
    		outputData.setData(MessageServiceDataTypes.JMS_CONSUMER_DATA, consumer);
    	}
    	catch (Exception e)
    	{
    		throw new UIProcessException(e, "ErrorRunningAction", "Failed to initialise JMS Consumer.");    		
    	}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

}
