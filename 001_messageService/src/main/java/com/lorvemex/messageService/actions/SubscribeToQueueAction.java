/*
 * Subscribes a message service session taken from the input data to a named queue and returns
 * Success. It never opens, commits or closes the session, so the session's lifecycle stays with
 * whatever supplied it.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessageServiceDataTypes;

/**
 * Action to subscribe to a queue
 * 
 * @inputs ^lorvemex.coreUI.QueueName:Required=The name of the queue to subscribe to
 * @inputs ^lorvemex.messageService.Session:Required=The session to connect to
 * @outputs
 * @outcomes Success
 */
@Inputs({
        @Input(name = "lorvemex.messageService.Session",
                type = IMessageServiceSession.class),
        @Input(name = "lorvemex.coreUI.QueueName", type = String.class) })
@Outputs({})
@Outcomes(value = { "Success" })
public class SubscribeToQueueAction
    implements IUIAction
{
    private static final long serialVersionUID = 1L;

    /* (non-Javadoc)
     * 
     * @see
     * com.lorvemex.coreUI.actions.IUIAction#execute(com.lorvemex.core.application.process.IApplicationProcessData
     * , com.lorvemex.core.application.process.IApplicationProcessData) */
    public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
            IApplicationProcessData outputData)
                    throws UIProcessException, ApplicationProcessException
    {
        // Both inputs are read without presence checks, so the caller must supply the session and
        // the queue name.
        IMessageServiceSession session = (IMessageServiceSession) inputData
                .getData(MessageServiceDataTypes.SESSION_DATA);
        String queueName = (String) inputData.getData(CoreUIDataTypes.QUEUE_NAME_DATA);
        try
        {
            // The only queue call here, so the session must already be in a state where it can
            // subscribe.
            session.subscribeToQueue(queueName);
        }
        catch (QueueException e)
        {
            // The queue name is put into the error text so the failed subscription can be
            // identified.
            throw new UIProcessException(e, "ErrorRunningAction",
                    "Error subscribing to queue " + queueName);
        }
        // Reached only when subscribeToQueue returned without throwing a QueueException.
        return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

}
