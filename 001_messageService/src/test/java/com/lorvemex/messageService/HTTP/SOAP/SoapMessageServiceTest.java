/*
 * Hosts the SOAP message services in an in-process Axis2 configuration and calls them over Axis2's
 * local transport. deploy saves a process connections definition that joins process soapSender's
 * connection point out to queue soap_orders in the database store, registers the Echo and Fail
 * steps, builds a dispatch phase, and declares each operation with its settings as operation
 * parameters. The tests then check that a queue operation stores the request body, that process
 * operations return the step's reply or a fault, that transforms apply in both directions, and
 * that a messaging service sees its operation's settings. Every test goes through call, which
 * sends one body element and returns the reply as text.
 */
package com.lorvemex.messageService.HTTP.SOAP;

import static com.lorvemex.core.processConnections.IProcessConnectionDef.IdType.PROCESS;
import static com.lorvemex.core.processConnections.IProcessConnectionDef.IdType.QUEUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataItem;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.processConnections.ProcessConnectionsDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.ProcessConnectionDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueConnectionProviderDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.coreUI.processes.UIProcessRunner;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.service.BaseMessagingService;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.dispatchers.RequestURIBasedDispatcher;
import org.apache.axis2.dispatchers.SOAPMessageBodyBasedDispatcher;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.DispatchPhase;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.transport.local.LocalTransportSender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SOAP message services hosted by Axis2 in process, called by a client over Axis2's local transport. */
class SoapMessageServiceTest {

    /**
     * Key the definition is saved under, also passed to the queue operation as its definition id.
     */
    private static final String DEFS = "soapDefs";
    /**
     * Operation parameter naming the process that handles the request payload.
     */
    private static final String HANDLER = "lorvemex.messageService.PayloadHandlerProcessId";
    /**
     * Shared factory used by the nested steps and service to build reply elements.
     */
    private static final OMFactory OM = OMAbstractFactory.getOMFactory();
    private static ConfigurationContext axis;

    @BeforeAll
    static void deploy() throws Exception {
        // Data home points at the /soap test resources directory for the duration of the class;
        // cleared in undeploy.
        System.setProperty("Application.DataHome", Paths.get(SoapMessageServiceTest.class.getResource("/soap").toURI()).toString());
        // Connection out leaves process soapSender for queue id orders, whose queue name is
        // soap_orders, through connection provider db.
        ProcessConnectionsDef def = new ProcessConnectionsDef().addQueue(new QueueDef("orders", "soap_orders"))
                .addConnectionProvider(new QueueConnectionProviderDef("db", DatabaseMessageServiceConnectionFactory.class.getName(), null))
                .addProcessConnection(new ProcessConnectionDef("out", PROCESS, "soapSender", QUEUE, "orders", "db"));
        ((ProcessConnectionsDefServer) ProcessConnectionsDefServer.getServer()).save(new ProcessConnectionsDefKey(DEFS), def);
        // Binds the process ids that operation parameters refer to to the nested step classes.
        UIProcessRunner.registerProcess("soapEcho", Echo.class);
        UIProcessRunner.registerProcess("soapFail", Fail.class);

        // An empty context starts with no transports, dispatchers or services, so each one the
        // tests need is added below.
        axis = ConfigurationContextFactory.createEmptyConfigurationContext();
        axis.setContextRoot("/");
        axis.setServicePath("services");
        AxisConfiguration config = axis.getAxisConfiguration();
        TransportOutDescription local = new TransportOutDescription("local");
        local.setSender(new LocalTransportSender());
        config.addTransportOut(local);
        // The address dispatcher picks the service from the request address and the body
        // dispatcher picks the operation from the name of the first body element; operations are
        // declared with unqualified names, so bodies such as <queue> match them.
        DispatchPhase dispatch = new DispatchPhase("Dispatch");
        RequestURIBasedDispatcher byAddress = new RequestURIBasedDispatcher();
        SOAPMessageBodyBasedDispatcher byBody = new SOAPMessageBodyBasedDispatcher();
        byAddress.initDispatcher();
        byBody.initDispatcher();
        dispatch.addHandler(byAddress);
        dispatch.addHandler(byBody);
        // The phase has to be part of the in-flow for incoming messages to reach any operation.
        config.getInFlowPhases().add(dispatch);

        AxisService messages = service("SoapMessageService", MessageServiceService.class);
        // The queue operation names a process, its connection point and the definition id, and the
        // test expects the body to land on the queue that connection leads to.
        operation(messages, "queue", new MessageServiceReceiver(), "lorvemex.coreUI.ConnectedProcessId", "soapSender",
                "lorvemex.coreUI.ConnectionPointId", "out", "lorvemex.coreUI.ProcessConnectionsDefinitionId", DEFS);
        operation(messages, "process", new MessageServiceReceiver(), HANDLER, "soapEcho");
        operation(messages, "fail", new MessageServiceReceiver(), HANDLER, "soapFail");
        // Same echo step with a request transform and a response stylesheet around it.
        operation(messages, "transformed", new MessageServiceReceiver(), HANDLER, "soapEcho",
                "requestTransform", "wrap", "responseTransform", "wrap.xsl");
        config.addService(messages);
        AxisService messaging = service("SoapMessagingService", Messaging.class);
        // The messaging service uses its own parameter names, which
        // messagingServiceGetsItsOperationsSettings expects to reach the service under
        // lorvemex-prefixed names.
        operation(messaging, "lookup", new RawXMLMessagingMessageReceiver(), "ExecuteProcessId", "soapLookup",
                "connectionPointId", "out", "requestTransform", "in.xsl", "faultTransform", "fault.xsl");
        config.addService(messaging);
    }

    @AfterAll
    static void undeploy() throws Exception {
        System.clearProperty("Application.DataHome");
        // Releases the Axis2 context built in deploy.
        axis.terminate();
    }

    @Test
    void requestIsQueuedOnTheConnectionPointsQueue() throws Exception {
        // Subscribing and committing first means soapOrdersReader already holds a subscription to
        // soap_orders when the SOAP call writes to it.
        IMessageServiceSession subscriber = session("soapOrdersReader");
        subscriber.subscribeToQueue("soap_orders");
        subscriber.commit();

        // A queue operation gives no reply element, so call returns null.
        assertNull(call("SoapMessageService", "<queue><order id=\"1\"/></queue>"));

        // A new connection with the same client id reads the message that the earlier subscription
        // was set up to receive.
        IMessageServiceSession reader = session("soapOrdersReader");
        IMessageReader<IMessage> queue = (IMessageReader<IMessage>) reader.getQueueReader("soap_orders");
        ITextMessage<?> message = (ITextMessage<?>) queue.read();
        queue.acknowledge(message.getMessageId());
        reader.commit();
        // The stored text is the inner order element without the queue wrapper, and its
        // destination is the queue name, not the id orders.
        assertEquals("<order id=\"1\"/>", message.getText());
        assertEquals("soap_orders", message.getDestination());
    }

    @Test
    void processRepliesAndFaults() throws Exception {
        // Echo wraps the inner order element, not the operation element, in echoed.
        assertEquals("<echoed><order id=\"2\"/></echoed>", call("SoapMessageService", "<process><order id=\"2\"/></process>"));

        // The UIProcessException thrown by Fail comes back as a SOAP fault whose message holds the
        // step's text and whose detail names the exception class.
        AxisFault fault = assertThrows(AxisFault.class, () -> call("SoapMessageService", "<fail><order/></fail>"));
        assertTrue(fault.getMessage().contains("bad order"), fault.getMessage());
        assertTrue(fault.getDetail().toString().contains("UIProcessException"), String.valueOf(fault.getDetail()));
    }

    /** The process gets the transformed request, the caller the transformed response. */
    @Test
    void transformsWrapRequestAndResponse() throws Exception {
        // Traced: the inner <order id="3"/> reaches Echo inside a transformed element, Echo puts
        // echoed around it, and the response stylesheet wraps that in xfrm with a by attribute of
        // soapEcho.
        assertEquals("<xfrm by=\"soapEcho\"><echoed><transformed><order id=\"3\"/></transformed></echoed></xfrm>",
                call("SoapMessageService", "<transformed><order id=\"3\"/></transformed>"));
    }

    @Test
    void messagingServiceGetsItsOperationsSettings() throws Exception {
        // The reply is process id soapLookup followed by each input item's text;
        // connectionPointId, requestTransform and faultTransform arrive under lorvemex-prefixed
        // names.
        assertEquals("<lookup>soapLookup lorvemex.coreUI.ConnectionPointId=out lorvemex.webService.RequestTransform=in.xsl "
                + "lorvemex.webService.FaultTransform=fault.xsl</lookup>", call("SoapMessagingService", "<lookup/>"));
    }

    private static String call(String service, String body) throws Exception {
        // A new client for each call, cleaned up in finally, so calls share no options or state.
        ServiceClient client = new ServiceClient(axis, null);
        try {
            // The services path plus the service name forms the address the address dispatcher
            // resolves.
            client.getOptions().setTo(new EndpointReference("local://services/" + service));
            OMElement reply = client.sendReceive(AXIOMUtil.stringToOM(body));
            // Operations without a response element give null, which the queue test compares
            // directly.
            return reply == null ? null : reply.toString();
        } finally {
            client.cleanup();
        }
    }

    private static AxisService service(String name, Class<?> serviceClass) throws AxisFault {
        AxisService service = new AxisService(name);
        // ServiceClass tells Axis2 which class to create for the service's message receivers.
        service.addParameter("ServiceClass", serviceClass.getName());
        return service;
    }

    private static void operation(AxisService service, String name, MessageReceiver receiver, String... parameters) throws AxisFault {
        AxisOperation operation = new InOutAxisOperation(new QName(name));
        operation.setMessageReceiver(receiver);
        // Parameters arrive as alternating names and values, so callers must pass an even count.
        for (int i = 0; i < parameters.length; i += 2) {
            operation.addParameter(parameters[i], parameters[i + 1]);
        }
        service.addOperation(operation);
    }

    private static IMessageServiceSession session(String client) throws Exception {
        // Opens a new database connection on each call; sessions made under the same client id are
        // expected to see that client's subscriptions.
        IMessageServiceConnection connection = new DatabaseMessageServiceConnectionFactory().createConnection(client, null);
        connection.open();
        return connection.getSession(AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
    }

    /** Process step: replies with the request element inside an echoed element. */
    public static class Echo implements IUIAction {
        @Override
        public IApplicationProcessOutcome execute(IApplicationProcessData in, IApplicationProcessData out) throws UIProcessException {
            try {
                // The request element is cloned so adding it under echoed leaves the request tree
                // intact.
                OMElement echoed = OM.createOMElement("echoed", null);
                echoed.addChild(((OMElement) in.getData("lorvemex.messageService.RequestMessage")).cloneOMElement());
                // The reply the test sees is built from this data item.
                out.setData("lorvemex.messageService.ResponseMessage", echoed);
                return CoreUIOutcomes.SUCCESS_OUTCOME;
            } catch (Exception e) {
                // Any failure while building the reply surfaces as a process exception.
                throw new UIProcessException(e);
            }
        }
    }

    /** Process step that refuses its input. */
    public static class Fail implements IUIAction {
        @Override
        public IApplicationProcessOutcome execute(IApplicationProcessData in, IApplicationProcessData out) throws UIProcessException {
            // Carries InvalidData and the text bad order, which processRepliesAndFaults looks for
            // in the fault message.
            throw new UIProcessException("InvalidData", "bad order");
        }
    }

    /** A deployment's messaging service: answers with the process id and input data handed to it for the operation. */
    public static class Messaging extends BaseMessagingService {
        /**
         * Keyed by operation name and set by the map form of initialiseInputData; lookup reads it
         * without a null check, so that initialiser must run first.
         */
        private Map<String, List<IApplicationProcessDataItem<Object>>> inputData;

        public OMElement lookup(OMElement request) {
            // The base class supplies the operation's process id, looked up by the request's local
            // name, here lookup.
            StringBuilder text = new StringBuilder(getProcessId(request.getLocalName()));
            for (IApplicationProcessDataItem<Object> item : inputData.get(request.getLocalName())) {
                text.append(' ').append(item);
            }
            OMElement reply = OM.createOMElement("lookup", null);
            reply.setText(text.toString());
            return reply;
        }

        @Override
        public void initialiseInputData(Map<String, List<IApplicationProcessDataItem<Object>>> inputData) {
            this.inputData = inputData;
        }

        /**
         * The list-form initialiser and setupInputData play no part in lookup; one does nothing
         * and the other returns null.
         */
        @Override
        public void initialiseInputData(String runIdSuffix, List<IApplicationProcessDataItem<Object>> inputDataList) {
        }

        @Override
        public IApplicationProcessData setupInputData(String runId) {
            return null;
        }
    }
}
