/*
 * Polls the consumer from the input data once, without blocking, and turns the body of the
 * received bytes message into a string stored under the XML key in the output data. When no
 * message is waiting, the NoData outcome is returned and nothing is written; otherwise the outcome
 * is Success. Errors in receiving, casting or reading are all wrapped in a UIProcessException.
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
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;

import java.io.ByteArrayOutputStream;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;

@Inputs({
	@Input(name = "lorvemex.messageService.JMSConsumer", type = MessageConsumer.class)
})
@Outputs({
	@Output(name = "lorvemex.coreUI.XML", type = String.class)
})
@Outcomes({
	"Success",
	"NoData"
})
public class ReadJMSMessageAction implements IUIAction
{
    private static final long serialVersionUID = 1L;

    public IApplicationProcessOutcome execute( IApplicationProcessData inputData, IApplicationProcessData outputData )
    		throws UIProcessException, ApplicationProcessException 
    {
    	MessageConsumer consumer = (MessageConsumer)inputData.getData(MessageServiceDataTypes.JMS_CONSUMER_DATA);
    	try
    	{
    		// receiveNoWait returns null at once when no message is ready; a message of any type
    		// other than BytesMessage fails this cast and ends in the catch.
    		BytesMessage message = (BytesMessage) consumer.receiveNoWait();
    		if ( message == null )
    		{
    			return CoreUIOutcomes.NO_DATA_OUTCOME;
    		}

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The body is copied in chunks of up to 1024 bytes. readBytes returns the count it
            // read and -1 once the body is used up, so a 2500-byte body reads as 1024, 1024, 452,
            // then -1.
            byte[] bytes = new byte[1024];
            int len = message.readBytes(bytes);
            while ( len != -1 )
            {
                // The body is decoded whole with the platform default charset after the loop.
                buf.write(bytes, 0, len);
                len = message.readBytes(bytes);
            }

    		outputData.setData(CoreUIDataTypes.XML_DATA, buf.toString());
    	}
    	catch (Exception e)
    	{
    		throw new UIProcessException(e, "ErrorRunningAction", "Failed to read message from JMS.");    		
    	}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

}
