package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.entities.XMLSerializationException;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.xml.IXMLWriter;
import com.lorvemex.core.xml.StringBufferXMLWriter;
import com.lorvemex.core.xml.XMLSerializerUtil;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.UIProcessException;

/**
 * Action to send a serializable object as a text message.
 * 
 * @inputs ^lorvemex.coreUI.ConnectedProcessClientId
 * @inputs ^lorvemex.coreUI.ConnectedProcessHostId
 * @inputs ^lorvemex.coreUI.ConnectedProcessId:Required={ConnectedProcessId}
 * @inputs ^lorvemex.coreUI.ConnectionPointId:Required={ConnectionPointId}
 * @inputs ^lorvemex.coreUI.Object:Required={The object to send} @inputs
 *         ^lorvemex.coreUI.ProcessConnectionsContext={The context for determining which connection
 *         to send to}
 * @inputs ^lorvemex.coreUI.ProcessConnectionsDefinitionId={Id of the QueueConnections config to use}
 * @inputs ^lorvemex.coreUI.ReceiptConnectionPointId={Connection point to call back for receipt}
 * @inputs ^lorvemex.messageService.CorrelationId={An explicit correlation id}
 * @inputs ^lorvemex.coreUI.ExpiryTime={Time for which the message should exist}
 * @outputs ^lorvemex.coreUI.QueueName The queue the message was sent to
 * @outputs ^lorvemex.messageService.SendNotification Whether the message service will notify of new
 *          messages
 * @outcomes Success
 */
@Inputs({
        @Input(name = "lorvemex.coreUI.ConnectedProcessId", type = String.class,
                required = true),
        @Input(name = "lorvemex.coreUI.ConnectedProcessClientId", type = String.class),
        @Input(name = "lorvemex.coreUI.ConnectedProcessHostId", type = String.class),
        @Input(name = "lorvemex.coreUI.ConnectionPointId", type = String.class,
                required = true),
        @Input(name = "lorvemex.messageService.CorrelationId", type = String.class),
        @Input(name = "lorvemex.coreUI.ReceiptConnectionPointId", type = String.class),
        @Input(name = "lorvemex.coreUI.Object", type = Object.class, required = true),
        @Input(name = "lorvemex.coreUI.ProcessConnectionsDefinitionId", type = String.class),
        @Input(name = "lorvemex.coreUI.ProcessConnectionsContext",
                type = IProcessConnectionsContext.class),
        @Input(name = "lorvemex.coreUI.ExpiryTime", type = Integer.class) })
@Outputs({ @Output(name = "lorvemex.coreUI.QueueName", type = String.class),
        @Output(name = SendXMLMessageAction.SEND_NOTIFICATION_DATA_NAME, type = Boolean.class) })
@Outcomes(value = { "Success" })
public class SendXMLSerializableMessageAction
    extends SendXMLMessageAction
{

    private static final long serialVersionUID = 1L;

    /**
     * serialises the object to XML and send as a message.
     * 
     * @see com.lorvemex.messageService.actions.SendXMLMessageAction#execute(com.lorvemex.core.application.process.IApplicationProcessData,
     *      com.lorvemex.core.application.process.IApplicationProcessData)
     */
    @Override
    public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
            IApplicationProcessData outputData)
                    throws UIProcessException, ApplicationProcessException
    {
        // The object input is read without a null check; whatever it holds is passed to the
        // serializer.
        Object obj = inputData.getData(CoreUIDataTypes.OBJECT_DATA);

        try
        {
            // The object is written to an in-memory buffer, and the resulting string is then sent
            // by the shared send logic in the parent class.
            IXMLWriter xmlWriter = new StringBufferXMLWriter();

            XMLSerializerUtil.getInstance().writeXML(obj, xmlWriter);

            String xmlString = xmlWriter.toString();
            // All input defaults, connection handling and outputs come from the parent's
            // sendMessage, not from this subclass.
            return sendMessage(inputData, outputData, xmlString);
        }
        catch (XMLSerializationException e)
        {
            throw new UIProcessException(e, "ErrorRunningAction", "Error serializing object.");
        }
    }

}
