/*
 * Closes the JMS connection held in the input data under the connection key, then writes that
 * same, now closed, connection back to the output data under the same key. A failure while reading
 * or closing is wrapped in a UIProcessException; otherwise the action ends with the Success
 * outcome.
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

import javax.jms.Connection;

@Inputs({
	@Input(name = "lorvemex.messageService.JMSConnection", type = Connection.class)
})
@Outputs({
	@Output(name = "lorvemex.messageService.JMSConnection", type = Connection.class)
})
@Outcomes({
	"Success"
})
public class CloseJMSConnectionAction implements IUIAction
{
    private static final long serialVersionUID = 1L;

    public IApplicationProcessOutcome execute( IApplicationProcessData inputData, IApplicationProcessData outputData )
    		throws UIProcessException, ApplicationProcessException 
    {
    	try
    	{
    		Connection conn = (Connection)inputData.getData(MessageServiceDataTypes.JMS_CONNECTION_DATA);
    		// If no connection was supplied, this call throws a NullPointerException, which the
    		// catch below turns into a UIProcessException.
    		conn.close();
    		// The closed object is still written out, so later steps that read the connection key
    		// get a closed connection rather than nothing.
    		outputData.setData(MessageServiceDataTypes.JMS_CONNECTION_DATA, conn);
    	}
    	catch (Exception e)
    	{
    		throw new UIProcessException(e, "ErrorRunningAction", "Failed to close JMS connection.");    		
    	}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
    }
}
