/*
 * Sends a receipt back for a received message over a queue connection chosen by a process
 * connections definition. execute reads the message and the connection identifiers from the input
 * data. When no connections context is given, it builds a default one from the client and host
 * ids. The resolver then picks the connection and the queue for the connected process and
 * connection point. The receipt copies the original correlation id and is addressed to the
 * original reply-to. The session is committed only when the write completes and rolled back on
 * every other exit, and any connection that was resolved is closed.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.el.IApplicationProcessELEvaluator;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.processConnections.ProcessConnectionsContext;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IProcessConnectionResolver;
import com.lorvemex.core.queues.connection.ProcessConnectionResolver;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessageServiceDataTypes;
import com.lorvemex.messageService.message.IMessage;

/**
 * Action to send a receipt message.
 * 
 * @inputs ^lorvemex.messageService.Message:Required={Message to reply to}
 * @inputs ^lorvemex.coreUI.ConnectedProcessClientId:Required={ConnectedProcessClientId} @inputs
 *         ^lorvemex.coreUI.ConnectedProcessHostId={ConnectedProcessHostId} @inputs
 *         ^lorvemex.coreUI.ConnectedProcessId:Required={ConnectedProcessId} @inputs
 *         ^lorvemex.coreUI.ConnectionPointId:Required={ConnectionPointId} @inputs
 *         ^lorvemex.coreUI.ProcessConnectionsDefinitionId:Required={ProcessConnectionsDefinitionId}
 * @inputs ^lorvemex.coreUI.ProcessConnectionsContext={The context for determining which connection
 *         to send to}
 * @outputs ^lorvemex.messageService.Message={The message sent}
 * @outcomes Success Fail QueueNotFound
 */
@Inputs({
        @Input(name = "lorvemex.coreUI.ConnectedProcessId", type = String.class,
                required = true),
        @Input(name = "lorvemex.coreUI.ConnectedProcessClientId", type = String.class,
                required = true),
        @Input(name = "lorvemex.coreUI.ConnectedProcessHostId", type = String.class,
                required = false),
        @Input(name = "lorvemex.coreUI.ConnectionPointId", type = String.class,
                required = true),
        @Input(name = "lorvemex.messageService.Message", type = IMessage.class),
        @Input(name = "lorvemex.coreUI.ProcessConnectionsDefinitionId", type = String.class,
                required = true),
        @Input(name = "lorvemex.coreUI.ProcessConnectionsContext",
                type = IProcessConnectionsContext.class,
                required = false) })
@Outputs({ @Output(name = "lorvemex.messageService.Message", type = IMessage.class) })
@Outcomes({ "Success", "QueueNotFound", "Fail" })
public class SendReceiptMessageAction
    implements IUIAction
{
    private static final long serialVersionUID = 1L;

    // Name of the optional Boolean input that turns a failure to resolve the queue connection into
    // the QueueNotFound outcome instead of an error.
    public static final String SKIP_IF_NO_QUEUE_DATA_NAME = "SkipIfNoQueue";
    // Read only by the QueueException handler below, and the skip happens only when this value is
    // present, non-null and true.
    public static final IApplicationProcessDataType SKIP_IF_NO_QUEUE_DATA =
            new ApplicationProcessDataType(SKIP_IF_NO_QUEUE_DATA_NAME, Boolean.class.getName());

    private static Logger logger = Logger.getLogger(SendReceiptMessageAction.class.getName());

    public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
            IApplicationProcessData outputData)
                    throws UIProcessException, ApplicationProcessException
    {
        // Becomes true only after the write, and the finally block reads it to choose commit over
        // rollback.
        boolean success = false;
        IMessage message =
                (IMessage) inputData.getData(MessageServiceDataTypes.MESSAGE_DATA);
        String clientId = (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_CLIENT_ID_DATA);
        // The host id is optional, so it stays null when absent and the default context is then
        // built with a null host.
        String hostId = null;
        if (inputData.containsData(CoreUIDataTypes.CONNECTED_PROCESS_HOST_ID_DATA))
        {
            hostId = (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_HOST_ID_DATA);
        }
        String connectedProcessId =
                (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA);
        String connectionPointId =
                (String) inputData.getData(CoreUIDataTypes.CONNECTION_POINT_ID_DATA);
        String processConnectionsDefinitionId = (String) inputData
                .getData(CoreUIDataTypes.PROCESS_CONNECTIONS_DEFINITION_ID_DATA);
        IProcessConnectionsContext context = null;
        // A context present with a null value counts as absent here, so it also falls back to the
        // default built below.
        if (inputData.containsNotNullData("lorvemex.coreUI.ProcessConnectionsContext"))
        {
            context = (IProcessConnectionsContext) inputData
                    .getData("lorvemex.coreUI.ProcessConnectionsContext");
        }

        // Checked before any connection is resolved or opened, so a message with no reply-to fails
        // without touching the queue. The receipt's destination is taken from this value.
        if (StringUtils.isEmpty(message.getReplyTo()))
        {
            throw new UIProcessException("ErrorRunningAction", "No reply to address specified.");
        }

        if (context == null)
        {
            // Default context built from the connected client and host ids, which the resolver
            // uses to choose a connection and queue.
            context = new ProcessConnectionsContext(clientId, hostId);
        }

        IMessageServiceSession session = null;
        IMessageServiceConnection connection = null;
        try
        {
            IProcessConnectionResolver queueResolver = ProcessConnectionResolver
                    .getInstance(processConnectionsDefinitionId);

            // The evaluator receives all the input data, so expressions in the connections
            // definition can refer to any input of this action.
            IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(
                    UIProcessContext.getContext().getELExpressionFactory());
            eval.addInputData(inputData);
            queueResolver.setELEvaluator(eval);

            // A QueueException with error code FailedToResolveQueueConnection can be turned into
            // the QueueNotFound outcome by the skip rule in the catch block.
            connection = (IMessageServiceConnection) queueResolver.resolveConnection(context,
                    connectedProcessId, connectionPointId);

            // Once this connection is resolved, the finally block closes it on every path.
            connection.open();
            session = (IMessageServiceSession) connection.getSession();

            // The queue written to is resolved from the connection point, while the receipt's
            // destination field is set from the original message's reply-to. The two values are
            // set independently.
            String queueName =
                    queueResolver.resolveQueueName(context, connectedProcessId, connectionPointId);

            IMessageWriter<IMessage> writer =
                    (IMessageWriter<IMessage>) session.getQueueWriter(queueName);

            // The receipt is created through the session rather than constructed directly.
            IMessage ack = session.createReceiptMessage();
            ack.setCorrelationId(message.getCorrelationId());
            ack.setDestination(message.getReplyTo());
            ack.setSender(clientId);

            // The output holds the incoming message, not the receipt. It is set before the write,
            // so it is already in outputData if the write then fails.
            outputData.setData(MessageServiceDataTypes.MESSAGE_DATA, message);

            logger.log(400, "Sending receipt for: " + ack.getDestination() + " id: "
                    + ack.getCorrelationId() + " from: " + message.getSender());

            writer.write(ack);

            // Set just before returning so the finally block commits. An exception from write
            // leaves it false and causes a rollback.
            success = true;
            return CoreUIOutcomes.SUCCESS_OUTCOME;
        }
        catch (PropertyValidationException e)
        {
            throw new UIProcessException(e, "ErrorRunningAction", "Error creating message.");
        }
        catch (QueueException e)
        {
            // No queue connection could be resolved and skipping was requested
            if ("FailedToResolveQueueConnection".equals(e.getErrorCode())
                    && inputData.containsNotNullData(SKIP_IF_NO_QUEUE_DATA)
                    && (Boolean) inputData.getData(SKIP_IF_NO_QUEUE_DATA))
            {
                // Returned with success still false, so an already opened session is rolled back,
                // and no output is set on this path.
                return CoreUIOutcomes.QUEUE_NOT_FOUND_OUTCOME;
            }
            else
            {
                // Any other queue error, including a resolution failure without the skip flag,
                // ends the action with an error.
                throw new UIProcessException(e, "ErrorRunningAction", "Error creating message.");
            }
        }
        finally
        {
            // Commit or roll back runs before the connection is closed; the close runs even if it
            // throws.
            try
            {
                // The session is null when resolving or opening the connection failed, so there is
                // nothing to commit or roll back.
                if (session != null)
                {
                    if (success)
                    {
                        session.commit();
                    }
                    else
                    {
                        session.rollback();
                    }
                }
            }
            catch (QueueException e)
            {
                // An exception thrown inside finally replaces whatever the try block was returning
                // or throwing. A failed commit therefore turns Success into an error.
                throw new UIProcessException(e, "ErrorRunningAction",
                        "Failed to commit queue session.");
            }
            finally
            {
                // Runs even after a commit failure. The connection is null only when resolving it
                // failed.
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (QueueException e)
                    {
                        // A close failure likewise replaces any earlier result or exception,
                        // including a commit failure.
                        throw new UIProcessException(e, "ErrorRunningAction",
                                "Failed to close queue connection.");
                    }
                }
            }
        }
    }
}
