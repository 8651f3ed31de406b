/*
 * Sends a text payload to a queue chosen by a process connections definition and fills in defaults
 * for identifiers the caller leaves out. execute requires a non-null XML input and passes it to
 * sendMessage. The serializable-object action in this package also calls sendMessage, with XML it
 * produced itself. sendMessage resolves the connection and the target queue, and can also resolve
 * a reply-to queue from a receipt connection point. It then writes the message within a session
 * and reports the queue name and the connection's notify flag as outputs. The session is committed
 * only after a complete write and rolled back otherwise, and any connection that was resolved is
 * closed.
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
import com.lorvemex.core.utilities.PropertyRegistry;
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
import com.lorvemex.messageService.message.ITextMessage;

/**
 * Action to send a text message.
 * 
 * @inputs ^lorvemex.coreUI.ConnectedProcessClientId={ConnectedProcessClientId}
 * @inputs ^lorvemex.coreUI.ConnectedProcessHostId={ConnectedProcessHostId}
 * @inputs ^lorvemex.coreUI.ConnectedProcessId:Required={ConnectedProcessId}
 * @inputs ^lorvemex.coreUI.ConnectionPointId:Required={ConnectionPointId}
 * @inputs ^lorvemex.coreUI.ExpiryTime={Time for which the message should exist}
 * @inputs ^lorvemex.coreUI.ProcessConnectionsContext={The context for determining which connection
 *         to send to}
 * @inputs ^lorvemex.coreUI.ProcessConnectionsDefinitionId={Id of the QueueConnections config to use}
 * @inputs ^lorvemex.coreUI.ReceiptConnectionPointId={Connection point to call back for receipt}
 * @inputs ^lorvemex.coreUI.XML:Required={The XML to send}
 * @inputs ^lorvemex.messageService.CorrelationId={An explicit correlation id}
 * @outputs ^lorvemex.coreUI.QueueName The queue the message was sent to
 * @outputs ^lorvemex.messageService.SendNotification Whether the message service will notify of new
 *          messages
 * @outcomes Success
 */
@Inputs({ @Input(name = "lorvemex.coreUI.ConnectedProcessClientId", type = String.class),
        @Input(name = "lorvemex.coreUI.ConnectedProcessHostId", type = String.class),
        @Input(name = "lorvemex.coreUI.ConnectedProcessId", type = String.class,
                required = true),
        @Input(name = "lorvemex.coreUI.ConnectionPointId", type = String.class,
                required = true),
        @Input(name = "lorvemex.coreUI.ExpiryTime", type = Integer.class),
        @Input(name = "lorvemex.coreUI.XML", type = String.class, required = true),
        @Input(name = "lorvemex.coreUI.ProcessConnectionsContext",
                type = IProcessConnectionsContext.class),
        @Input(name = "lorvemex.coreUI.ProcessConnectionsDefinitionId", type = String.class),
        @Input(name = "lorvemex.coreUI.ReceiptConnectionPointId", type = String.class),
        @Input(name = "lorvemex.messageService.CorrelationId", type = String.class) })
@Outputs({ @Output(name = "lorvemex.coreUI.QueueName", type = String.class),
        @Output(name = SendXMLMessageAction.SEND_NOTIFICATION_DATA_NAME, type = Boolean.class) })
@Outcomes(value = { "Success" })
public class SendXMLMessageAction
    implements IUIAction
{
    private static final long serialVersionUID = 1L;
    // Also used as a name in the @Output annotations of this class and of the serializable
    // subclass, so it must stay a compile-time constant.
    public static final String SEND_NOTIFICATION_DATA_NAME =
            "lorvemex.messageService.SendNotification";
    // Output type under which sendMessage stores the connection's notify-on-change flag.
    public static final IApplicationProcessDataType SEND_NOTIFICATION_DATA =
            new ApplicationProcessDataType(SEND_NOTIFICATION_DATA_NAME, Boolean.class.getName());

    private static Logger logger = Logger.getLogger(SendXMLMessageAction.class.getName());

    /**
     * validate that the XML input is present and send the message.
     * 
     * @see com.lorvemex.coreUI.actions.IUIAction#execute(com.lorvemex.core.application.process.IApplicationProcessData,
     *      com.lorvemex.core.application.process.IApplicationProcessData)
     */
    public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
            IApplicationProcessData outputData)
                    throws UIProcessException, ApplicationProcessException
    {
        String xml = null;

        // An XML input that is present but null is treated as missing and raises MissingData
        // instead of sending an empty message.
        if (inputData.containsNotNullData("lorvemex.coreUI.XML"))
        {
            xml = (String) inputData.getData("lorvemex.coreUI.XML");
        }
        else
        {
            throw new UIProcessException("MissingData",
                    "The variable 'lorvemex.coreUI.XML' is required as an input");
        }
        return sendMessage(inputData, outputData, xml);
    }

    /**
     * send the message.
     * 
     * @param inputData
     *            input
     * @param outputData
     *            output
     * @param xmlMessage
     *            the xml message to send.
     * @return good outcome
     * @throws UIProcessException
     *             fail
     * @throws ApplicationProcessException
     *             fail
     */
    protected IApplicationProcessOutcome sendMessage(IApplicationProcessData inputData,
            IApplicationProcessData outputData, String xmlMessage)
                    throws UIProcessException, ApplicationProcessException
    {
        // Read by the finally block to choose between commit and rollback. It becomes true only
        // after the write and the outputs are done.
        boolean success = false;

        String clientId = null;
        if (inputData.containsNotNullData(CoreUIDataTypes.CONNECTED_PROCESS_CLIENT_ID_DATA))
        {
            clientId = (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_CLIENT_ID_DATA);
        }
        // An empty client id falls back just as an absent one does. For example, an input of "" is
        // replaced by PropertyRegistry.getServiceDeviceId().
        if (StringUtils.isEmpty(clientId))
        {
            clientId = PropertyRegistry.getServiceDeviceId();
        }
        String hostId = null;
        if (inputData.containsNotNullData(CoreUIDataTypes.CONNECTED_PROCESS_HOST_ID_DATA))
        {
            hostId = (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_HOST_ID_DATA);
        }
        // The same fallback applies to the host id, which defaults to the service device type.
        if (StringUtils.isEmpty(hostId))
        {
            hostId = PropertyRegistry.getServiceDeviceType();
        }
        String processConnectionsDefinitionId = null;
        if (inputData.containsNotNullData(CoreUIDataTypes.PROCESS_CONNECTIONS_DEFINITION_ID_DATA))
        {
            processConnectionsDefinitionId =
                    (String) inputData.getData(CoreUIDataTypes.PROCESS_CONNECTIONS_DEFINITION_ID_DATA);
        }
        // Without a definition id in the input, the registry's process connections definition id
        // is used.
        if (StringUtils.isEmpty(processConnectionsDefinitionId))
        {
            processConnectionsDefinitionId = PropertyRegistry.getProcessConnectionsDefinitionId();
        }
        // These two are read without checks. Together with the context, they select the target
        // connection and queue through the resolver.
        String connectedProcessId =
                (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA);
        String connectionPointId =
                (String) inputData.getData(CoreUIDataTypes.CONNECTION_POINT_ID_DATA);
        // Stays null when not given and is then passed to setCorrelationId as null.
        String correlationId = null;
        if (inputData.containsNotNullData(MessageServiceDataTypes.CORRELATION_ID_DATA))
        {
            correlationId =
                    (String) inputData.getData(MessageServiceDataTypes.CORRELATION_ID_DATA);
        }
        // When present, a reply-to queue is resolved from this connection point after the target
        // queue.
        String receiptConnectionPointId = null;
        if (inputData.containsNotNullData(CoreUIDataTypes.RECEIPT_CONNECTION_POINT_ID_DATA))
        {
            receiptConnectionPointId =
                    (String) inputData.getData(CoreUIDataTypes.RECEIPT_CONNECTION_POINT_ID_DATA);
        }
        // setExpiryTime is called only when this input is present, so an absent value leaves the
        // message's expiry untouched.
        Integer expiryTime = null;
        if (inputData.containsNotNullData(CoreUIDataTypes.EXPIRY_TIME_DATA))
        {
            expiryTime = (Integer) inputData.getData(CoreUIDataTypes.EXPIRY_TIME_DATA);
        }

        IProcessConnectionsContext context = null;
        if (inputData.containsNotNullData(CoreUIDataTypes.PROCESS_CONNECTIONS_CONTEXT_DATA))
        {
            context = (IProcessConnectionsContext) inputData
                    .getData(CoreUIDataTypes.PROCESS_CONNECTIONS_CONTEXT_DATA);
        }
        else
        {
            // The default context carries every input value as a variable, so the resolver can use
            // any of them. A caller-supplied context is used as it stands, without these
            // variables.
            context = new ProcessConnectionsContext(clientId, hostId);
            context.getVariables().addAll(inputData);
        }

        IMessageServiceSession session = null;
        IMessageServiceConnection connection = null;
        try
        {
            IProcessConnectionResolver queueResolver = ProcessConnectionResolver
                    .getInstance(processConnectionsDefinitionId);

            // Context may not be defined in this environment
            if (UIProcessContext.hasContext())
            {
                // Unlike the receipt action, this evaluator is given no input data. Inputs reach
                // the resolver only through a default context's variables.
                IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(
                        UIProcessContext.getContext().getELExpressionFactory());
                queueResolver.setELEvaluator(eval);
            }

            // Once this connection is resolved, the finally block closes it on every path.
            connection = (IMessageServiceConnection) queueResolver.resolveConnection(context,
                    connectedProcessId, connectionPointId);
            connection.open();
            session = (IMessageServiceSession) connection.getSession();

            // Resolved after the session is obtained. The name serves both as the writer's queue
            // and as the message's destination.
            String queueName =
                    queueResolver.resolveQueueName(context, connectedProcessId, connectionPointId);

            IMessageWriter<IMessage> writer =
                    (IMessageWriter<IMessage>) session.getQueueWriter(queueName);

            // A text message created by the session, which is passed through convertMessage before
            // it is written.
            ITextMessage message = session.createTextMessage();

            message.setDestination(queueName);
            message.setCorrelationId(correlationId);
            message.setText(xmlMessage);
            message.setSender(clientId);
            if (expiryTime != null)
            {
                message.setExpiryTime(expiryTime);
            }
            if (StringUtils.notEmpty(receiptConnectionPointId))
            {
                // Resolved against the same context and connected process as the target, but with
                // the receipt connection point in place of the target one.
                String replyToQueueName = queueResolver.resolveQueueName(context,
                        connectedProcessId, receiptConnectionPointId);
                message.setReplyTo(replyToQueueName);
            }

            // Logs the full message text before the write, so the content is logged even when the
            // write fails.
            logger.log(300,
                    "Sending message to " + queueName + " content: " + message.getText());

            // The writer receives the session's converted form of the message rather than the text
            // message object itself.
            writer.write(session.convertMessage(message));

            // The outputs are set before the commit in the finally block, so they are already
            // present if the commit fails and an error is thrown.
            outputData.setData(SEND_NOTIFICATION_DATA, connection.getNotifyOnChange());
            outputData.setData(CoreUIDataTypes.QUEUE_NAME_DATA, queueName);

            // Any exception before this point leaves success false, which causes a rollback.
            success = true;
            return CoreUIOutcomes.SUCCESS_OUTCOME;
        }
        catch (PropertyValidationException e)
        {
            // Property validation errors raised while building or sending are reported as message
            // creation errors.
            throw new UIProcessException(e, "ErrorRunningAction", "Error creating message.");
        }
        catch (QueueException e)
        {
            // Every queue error, including a failure to resolve the connection, becomes an error,
            // since there is no skip option here as there is in the receipt action.
            throw new UIProcessException(e, "ErrorRunningAction", "Error sending message.");
        }
        finally
        {
            // Commit or rollback runs before close; the connection is closed even when it fails.
            try
            {
                // The session is null when resolving or opening the connection failed, so commit
                // and rollback are skipped.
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
                // Thrown from finally, this replaces the Success return or any exception already
                // in flight.
                throw new UIProcessException(e, "ErrorRunningAction",
                        "Failed to commit queue session.");
            }
            finally
            {
                // Still runs when commit or rollback threw. The connection is null only when
                // resolving it failed.
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (QueueException e)
                    {
                        // A close failure replaces any earlier outcome or exception, including a
                        // commit failure.
                        throw new UIProcessException(e, "ErrorRunningAction",
                                "Failed to close queue connection.");
                    }
                }
            }
        }
    }
}
