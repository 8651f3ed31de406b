/*
 * Tests the connection-point actions, which find their queue or service through a saved
 * process-connections definition named "cpDefs" rather than from inputs that name it directly.
 * define builds that definition once: logical queues mapped to physical names (two of them
 * templated on the connected process host id), database, notifying-database, SOAP, RMI and REST
 * providers, and connections between processes and queues. The web providers point at a local
 * HttpServer that records each request and answers "<done/>". Each test supplies inputs naming the
 * process, client and connection point, runs an action, and checks its outcome string along with
 * the messages, receipt rows or HTTP requests that result.
 */
package com.lorvemex.messageService.actions.connectionPoint;

import static com.lorvemex.core.processConnections.IProcessConnectionDef.IdType.PROCESS;
import static com.lorvemex.core.processConnections.IProcessConnectionDef.IdType.QUEUE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.net.MulticastChannel;
import com.lorvemex.core.processConnections.IProcessConnectionDef.IdType;
import com.lorvemex.core.processConnections.ProcessConnectionsDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.ProcessConnectionDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueConnectionProviderDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.RMIEndpoint;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.RestConnectionProviderDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.SoapHttpEndpoint;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.WebServiceConnectionDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.ReceiptStatus;
import com.lorvemex.messageService.actions.CheckExpectedSubscribersAction;
import com.lorvemex.messageService.actions.CheckQueueChangesAction;
import com.lorvemex.messageService.actions.InvokeViaConnectionPointAction;
import com.lorvemex.messageService.actions.ProcessReceiptAction;
import com.lorvemex.messageService.actions.ReceiveXMLSerializableMessageAction;
import com.lorvemex.messageService.actions.SendReceiptMessageAction;
import com.lorvemex.messageService.actions.SendXMLMessageAction;
import com.lorvemex.messageService.actions.SendXMLSerializableMessageAction;
import com.lorvemex.messageService.actions.WaitForQueueNotificationAction;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.database.NotifyingDatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.database.queues.LocalSequencedPersistentMessageQueueWriter;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.queueConnector.IQueueConnectorWorkItem;
import com.lorvemex.messageService.queueConnector.QueueConnectorServiceDefinition;
import com.lorvemex.messageService.queueConnector.QueueConnectorWorkItem;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The connection-point actions, run as the engine runs them over the definitions "cpDefs". */
class ConnectionPointActionsTest {

    /**
     * DEFS is the key the definition is saved under, and inputs passes it to every action as the
     * definitions id.
     */
    private static final String DEFS = "cpDefs";
    private static final String SENDER = "cpSender";
    private static final String RECEIVER = "cpReceiver";
    /**
     * Receipt rows store their status as an int, so tests compare against the ordinal.
     */
    private static final int OUTSTANDING = ReceiptStatus.OUTSTANDING.ordinal();
    /**
     * The HTTP handler adds entries on the server's thread while the test thread clears and reads
     * them, hence the synchronized list.
     */
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    @BeforeAll
    static void define() throws Exception {
        // Binding to loopback on port 0 takes a free local port, and a backlog of 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each entry has the form "path body", for example "/soap " followed by the request
            // body, which the invoke test matches on.
            REQUESTS.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = "<done/>".getBytes(UTF_8);
            // The length passed is the 7 bytes of "<done/>", which the invoke test expects back as
            // the action's output object.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The real port is read back from the started server for use in the endpoint URLs.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        ProcessConnectionsDef def = new ProcessConnectionsDef();
        // Each of these logical names maps to "cp_" plus the name, so "receipts" becomes
        // cp_receipts.
        for (String queue : new String[] {"receipts", "rcpt", "objects", "received", "invoked"}) {
            def.addQueue(new QueueDef(queue, "cp_" + queue));
        }
        // The placeholder is resolved from the ConnectedProcessHostId input: with h1 the orders
        // queue becomes cp_orders_h1, and with h6 the watched queue becomes cp_watched_h6.
        def.addQueue(new QueueDef("orders", "cp_orders_${lorvemex.coreUI.ConnectedProcessHostId}"));
        def.addQueue(new QueueDef("watched", "cp_watched_${lorvemex.coreUI.ConnectedProcessHostId}"));
        // The db and notify providers name their factory classes by name. In these tests,
        // connections through notify are the ones expected to report SendNotification as true.
        def.addConnectionProvider(new QueueConnectionProviderDef("db", DatabaseMessageServiceConnectionFactory.class.getName(), null))
                .addConnectionProvider(new QueueConnectionProviderDef("notify",
                        NotifyingDatabaseMessageServiceConnectionFactory.class.getName(), null))
                .addConnectionProvider(new WebServiceConnectionDef("soap", new SoapHttpEndpoint(url + "/soap")))
                .addConnectionProvider(new WebServiceConnectionDef("rmi", new RMIEndpoint(url + "/rmi")))
                .addConnectionProvider(new RestConnectionProviderDef("rest", url + "/rest"));
        // Arguments are connection id, from type and id, to type and id, and provider id: here
        // cpSender writes to the orders queue through notify.
        connect(def, "out", PROCESS, SENDER, QUEUE, "orders", "notify");
        // The receipt connection point leads from the receipts queue to cpSender, and
        // SendXMLMessageAction uses it to set cp_receipts as the reply-to.
        connect(def, "receipt", QUEUE, "receipts", PROCESS, SENDER, "db");
        connect(def, "receiptOut", PROCESS, RECEIVER, QUEUE, "receipts", "db");
        connect(def, "objOut", PROCESS, SENDER, QUEUE, "objects", "db");
        connect(def, "recvOut", PROCESS, SENDER, QUEUE, "received", "db");
        connect(def, "recvIn", QUEUE, "received", PROCESS, RECEIVER, "db");
        connect(def, "invoke", PROCESS, SENDER, QUEUE, "invoked", "notify");
        // These two connections are built directly so their to-host can be set to h6, which makes
        // them expect subscribers on cp_watched_h6.
        ProcessConnectionDef watch = new ProcessConnectionDef("watch", QUEUE, "watched", PROCESS, "cpWatcher", "db");
        watch.setToHostId("h6");
        def.addProcessConnection(watch);
        ProcessConnectionDef secondWatch = new ProcessConnectionDef("secondWatch", QUEUE, "watched", PROCESS, "cpSecondWatcher", "db");
        secondWatch.setToHostId("h6");
        def.addProcessConnection(secondWatch);
        // Each web provider gets a connection whose id equals the provider id, from cpSender to
        // the process cpService.
        for (String service : new String[] {"soap", "rmi", "rest"}) {
            connect(def, service, PROCESS, SENDER, PROCESS, "cpService", service);
        }
        ((ProcessConnectionsDefServer) ProcessConnectionsDefServer.getServer()).save(new ProcessConnectionsDefKey(DEFS), def);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    @BeforeEach
    void context() {
        // Each test runs inside a fresh UI process context that clearContext discards afterwards.
        UIProcessContext.makeContext(null, null);
    }

    @AfterEach
    void clear() {
        UIProcessContext.clearContext();
    }

    @Test
    void sendXMLLandsOnResolvedQueue() throws Exception {
        // The reader subscribes to the resolved physical name before the send, so the message is
        // kept for it.
        subscribe("cpOrdersReader", "cp_orders_h1");
        IApplicationProcessData out = new ApplicationProcessData();
        // The expiry of 60000 ms is a duration, and the message is expected to carry an expiry
        // time later than now.
        IApplicationProcessData in = inputs(SENDER, "out", "lorvemex.coreUI.XML", "<order id='1'/>",
                "lorvemex.coreUI.ConnectedProcessHostId", "h1",
                "lorvemex.messageService.CorrelationId", "corr1", "lorvemex.coreUI.ReceiptConnectionPointId", "receipt",
                "lorvemex.coreUI.ExpiryTime", 60000);
        assertEquals("Success", run(new SendXMLMessageAction(), in, out));
        // The action reports the physical queue it resolved, cp_orders_h1 for host h1.
        assertEquals("cp_orders_h1", out.getData("lorvemex.coreUI.QueueName"));
        assertEquals(true, out.getData("lorvemex.messageService.SendNotification"));

        ITextMessage<?> message = (ITextMessage<?>) readOne("cpOrdersReader", "cp_orders_h1");
        assertEquals("<order id='1'/>", message.getText());
        assertEquals("corr1", message.getCorrelationId());
        // The reply-to is the physical name of the queue behind the receipt connection point, not
        // the logical name "receipts".
        assertEquals("cp_receipts", message.getReplyTo());
        // inputs sets both the process id and the client id to cpSender, and the sender matches
        // that name.
        assertEquals(SENDER, message.getSender());
        assertTrue(message.getExpiryTime() > System.currentTimeMillis());
    }

    @Test
    void sendSerializableWritesTheObjectAsXML() throws Exception {
        subscribe("cpObjectsReader", "cp_objects");
        IApplicationProcessData out = new ApplicationProcessData();
        // objOut writes through the db provider, so the notification flag below is false.
        assertEquals("Success", run(new SendXMLSerializableMessageAction(),
                inputs(SENDER, "objOut", "lorvemex.coreUI.Object", definition("host2")), out));
        assertEquals(false, out.getData("lorvemex.messageService.SendNotification"));
        String xml = ((ITextMessage<?>) readOne("cpObjectsReader", "cp_objects")).getText();
        // The serialized object is expected to carry its element name and the host id that was
        // set.
        assertTrue(xml.contains("queueConnectorServiceDefinition") && xml.contains("host2"), xml);
    }

    @Test
    void receiveGivesTheObjectBack() throws Exception {
        // The receiver must be subscribed before the send, or the message would not be kept for
        // it.
        subscribe(RECEIVER, "cp_received");
        // The same inputs serve all three receives, each taking the next message for cpReceiver
        // from cp_received.
        IApplicationProcessData receive = inputs(RECEIVER, "recvIn");
        run(new SendXMLSerializableMessageAction(), inputs(SENDER, "recvOut", "lorvemex.coreUI.Object", definition("host3")),
                new ApplicationProcessData());
        IApplicationProcessData out = new ApplicationProcessData();
        assertEquals("Success", run(new ReceiveXMLSerializableMessageAction(), receive, out));
        assertEquals("host3", ((QueueConnectorServiceDefinition) out.getData("lorvemex.coreUI.Object")).getHostId());

        // A data message is written straight to the queue, bypassing the connection point, to
        // check how the action handles input that is not XML.
        IMessageServiceSession session = session(SENDER);
        IDataMessage data = session.createDataMessage();
        data.setData(new byte[] {1});
        ((IMessageWriter<IMessage>) session.getQueueWriter("cp_received")).write(data);
        session.commit();
        // InvalidType is followed by NoData, so the rejected data message was still taken off the
        // queue.
        assertEquals("InvalidType", run(new ReceiveXMLSerializableMessageAction(), receive, new ApplicationProcessData()));
        assertEquals("NoData", run(new ReceiveXMLSerializableMessageAction(), receive, new ApplicationProcessData()));
    }

    /**
     * The receipt reaches the reply-to queue and marks the row of its sender only; a missing
     * queue skipped once does not fail later receipts on the thread.
     */
    @Test
    void receiptIsRecordedForItsSubscriber() throws Exception {
        // cpSender subscribes to the receipts queue, and two receivers subscribe to cp_rcpt, so
        // the sequenced write below records one receipt row for each of them.
        subscribe(SENDER, "cp_receipts");
        subscribe(RECEIVER, "cp_rcpt");
        subscribe("cpOtherReceiver", "cp_rcpt");
        IMessageServiceSession session = session(SENDER);
        ITextMessage<?> sent = session.createTextMessage();
        sent.setText("please receipt");
        sent.setCorrelationId("corr4");
        sent.setReplyTo("cp_receipts");
        new LocalSequencedPersistentMessageQueueWriter(session, SENDER, "cp_rcpt").write(sent);
        session.commit();
        IMessage received = readOne(RECEIVER, "cp_rcpt");

        // "nowhere" is not a connection point in the definition; with SkipIfNoQueue set, the
        // action reports QueueNotFound instead of throwing, and the later send on the same thread
        // still succeeds.
        IApplicationProcessData skip = inputs(RECEIVER, "nowhere", "lorvemex.messageService.Message", received,
                "SkipIfNoQueue", true);
        assertEquals("QueueNotFound", run(new SendReceiptMessageAction(), skip, new ApplicationProcessData()));
        IApplicationProcessData out = new ApplicationProcessData();
        assertEquals("Success", run(new SendReceiptMessageAction(),
                inputs(RECEIVER, "receiptOut", "lorvemex.messageService.Message", received), out));
        // The output keeps the original message under the message data name rather than the
        // receipt.
        assertEquals(received, out.getData("lorvemex.messageService.Message"));

        session = session(SENDER);
        IMessageReader<IMessage> reader = (IMessageReader<IMessage>) session.getQueueReader("cp_receipts");
        IMessage receipt = reader.read();
        assertInstanceOf(IReceipt.class, receipt);
        assertEquals("corr4", receipt.getCorrelationId());
        // The row for cpReceiver remains OUTSTANDING until the receipt is processed.
        assertEquals(OUTSTANDING, receiptStatus("corr4", RECEIVER));
        run(new ProcessReceiptAction(), data("lorvemex.messageService.Message", receipt), new ApplicationProcessData());
        // The receipt is acknowledged and the commit covers both the acknowledgement and the
        // status change.
        reader.acknowledge(receipt.getMessageId());
        session.commit();
        assertEquals(ReceiptStatus.RECEIPTED.ordinal(), receiptStatus("corr4", RECEIVER));
        // cpOtherReceiver sent no receipt, so its row is unchanged.
        assertEquals(OUTSTANDING, receiptStatus("corr4", "cpOtherReceiver"));
    }

    @Test
    void invokeDispatchesOnTheProvider() throws Exception {
        subscribe("cpInvokedReader", "cp_invoked");
        IApplicationProcessData out = new ApplicationProcessData();
        // "invoke" goes through the notify provider, so the object is written as XML to cp_invoked
        // and the notification flag is set.
        assertEquals("Success", run(new InvokeViaConnectionPointAction(),
                inputs(SENDER, "invoke", "lorvemex.coreUI.Object", definition("host5")), out));
        assertEquals(true, out.getData("lorvemex.messageService.SendNotification"));
        assertTrue(((ITextMessage<?>) readOne("cpInvokedReader", "cp_invoked")).getText().contains("host5"));

        for (String service : new String[] {"soap", "rmi", "rest"}) {
            // The list is cleared for each provider, so exactly one recorded request must belong
            // to that provider's call.
            REQUESTS.clear();
            out = new ApplicationProcessData();
            assertEquals("Success", run(new InvokeViaConnectionPointAction(),
                    inputs(SENDER, service, "lorvemex.coreUI.Object", definition(service + "Host")), out));
            // The server's reply body becomes the action's output object.
            assertEquals("<done/>", out.getData("lorvemex.coreUI.Object"));
            assertEquals(1, REQUESTS.size());
            assertTrue(REQUESTS.get(0).startsWith("/" + service + " ") && REQUESTS.get(0).contains(service + "Host"),
                    REQUESTS.get(0));
        }
    }

    /** The expected subscribers' queue name is evaluated for the host at their end; each must subscribe. */
    @Test
    void expectedSubscribersAreChecked() throws Exception {
        // The checker has no connection point of its own; it names the physical queue and the host
        // directly.
        IApplicationProcessData check = inputs("cpChecker", null, "lorvemex.coreUI.QueueName", "cp_watched_h6",
                "lorvemex.coreUI.ConnectedProcessHostId", "h6");
        // Neither cpWatcher nor cpSecondWatcher is subscribed yet, so the check fails.
        assertEquals("Fail", run(new CheckExpectedSubscribersAction(), check, new ApplicationProcessData()));
        // The outcome of this receive is not checked; it runs as cpWatcher on the "watch"
        // connection for host h6, and afterwards only cpSecondWatcher is expected to be missing.
        run(new ReceiveXMLSerializableMessageAction(), inputs("cpWatcher", "watch", "lorvemex.coreUI.ConnectedProcessHostId",
                "h6"), new ApplicationProcessData());
        assertEquals("Fail", run(new CheckExpectedSubscribersAction(), check, new ApplicationProcessData()), "one still missing");
        // Once the second expected subscriber has subscribed, every connection ending at the
        // watched queue for h6 has its subscriber, and the check succeeds.
        subscribe("cpSecondWatcher", "cp_watched_h6");
        assertEquals("Success", run(new CheckExpectedSubscribersAction(), check, new ApplicationProcessData()));
    }

    /** A notification for a configured queue releases its on-hold work items. */
    @Test
    void queueNotificationReleasesOnHoldItems() throws Exception {
        MulticastChannel channel = new MulticastChannel();
        List<Object> changes = new ArrayList<>();
        // The configured list mixes a plain queue name with a work item whose source queue is
        // cp_orders. The changes list is handed in, and later reused, by both actions.
        IApplicationProcessData wait = data("lorvemex.messageService.ConfiguredQueueConnectionsList",
                List.of("cp_other", item("cp_orders")), "lorvemex.messageService.QueueMonitorChangeList", changes,
                "lorvemex.core.MulticastSubscriber", channel, "lorvemex.coreUI.WaitTimeMs", 50);
        // With nothing published, a 50 ms wait ends in Timeout.
        assertEquals("Timeout", run(new WaitForQueueNotificationAction(), wait, new ApplicationProcessData()));

        // Only the third publication matches: the first has another topic and the second names a
        // queue that is not configured.
        channel.publish("Other", "cp_orders");
        channel.publish("QueueChanged", "cp_unknown");
        channel.publish("QueueChanged", "cp_orders");
        wait.setData("lorvemex.coreUI.WaitTimeMs", 10000); // returns on the match: the wait only bounds a slow run
        IApplicationProcessData out = new ApplicationProcessData();
        assertEquals("Success", run(new WaitForQueueNotificationAction(), wait, out));
        // Only cp_orders is reported. The release step below reuses changes and expects cp_orders
        // to be released from it, so the wait is expected to have put the match into that same
        // list.
        assertEquals(List.of("cp_orders"), out.getData("lorvemex.messageService.QueueMonitorChangeList"));

        IQueueConnectorWorkItem other = item("cp_other");
        Set<IQueueConnectorWorkItem> onHold = new HashSet<>(List.of(item("cp_orders"), other));
        IApplicationProcessData release = data("lorvemex.messageService.QueueMonitorChangeList", changes,
                "lorvemex.messageService.QueueConnectorResults", onHold);
        // The work item for cp_orders leaves the on-hold set and changes is emptied, while the
        // item for cp_other stays.
        assertEquals("Success", run(new CheckQueueChangesAction(), release, new ApplicationProcessData()));
        assertEquals(Set.of(other), onHold);
        assertTrue(changes.isEmpty());
        // With the change list now empty, a second check finds nothing to release.
        assertEquals("NotFound", run(new CheckQueueChangesAction(), release, new ApplicationProcessData()));

        UIProcessException missing = assertThrows(UIProcessException.class, () -> new WaitForQueueNotificationAction()
                .execute(data("lorvemex.messageService.ConfiguredQueueConnectionsList", changes), new ApplicationProcessData()));
        // The missing input is named in the exception message, in quotes.
        assertTrue(missing.getMessage().contains("'lorvemex.core.MulticastSubscriber'"), missing.getMessage());
    }

    /**
     * Returns the outcome as a string without asserting it, so tests can expect Fail, Timeout or
     * other outcomes.
     */
    private static String run(IUIAction action, IApplicationProcessData in, IApplicationProcessData out) throws Exception {
        return action.execute(in, out).toString();
    }

    /** The inputs of a connection point of the process, as the client of that name, and more (name, value) pairs. */
    private static IApplicationProcessData inputs(String process, String connectionPoint, Object... more) throws Exception {
        IApplicationProcessData data = data(more);
        data.setData("lorvemex.coreUI.ConnectedProcessId", process);
        data.setData("lorvemex.coreUI.ConnectedProcessClientId", process);
        data.setData("lorvemex.coreUI.ConnectionPointId", connectionPoint);
        data.setData("lorvemex.coreUI.ProcessConnectionsDefinitionId", DEFS);
        return data;
    }

    /**
     * Reads the varargs as alternating name and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static IApplicationProcessData data(Object... pairs) throws Exception {
        IApplicationProcessData data = new ApplicationProcessData();
        for (int i = 0; i < pairs.length; i += 2) {
            data.setData((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Only the host id is set, and the tests look for it in the serialized XML or in the object
     * that comes back.
     */
    private static QueueConnectorServiceDefinition definition(String hostId) {
        QueueConnectorServiceDefinition definition = new QueueConnectorServiceDefinition();
        definition.setHostId(hostId);
        return definition;
    }

    /**
     * Both ends use the same db provider; only the source queue differs between items, and it is
     * what a queue change is matched against.
     */
    private static IQueueConnectorWorkItem item(String fromQueue) {
        QueueConnectionProviderDef provider =
                new QueueConnectionProviderDef("db", DatabaseMessageServiceConnectionFactory.class.getName(), null);
        return new QueueConnectorWorkItem("cpConnector", provider, fromQueue, provider, "cp_to", 1);
    }

    private static void connect(ProcessConnectionsDef def, String id, IdType fromType, String from, IdType toType, String to,
            String provider) {
        def.addProcessConnection(new ProcessConnectionDef(id, fromType, from, toType, to, provider));
    }

    /**
     * Unlike SessionActionsTest, each call builds a new factory, and it opens a
     * client-acknowledged session with no endpoint.
     */
    private static IMessageServiceSession session(String client) throws Exception {
        IMessageServiceConnection connection = new DatabaseMessageServiceConnectionFactory().createConnection(client, null);
        connection.open();
        return connection.getSession(AcknowledgementMethod.CLIENT_ACKNOWLEDGE);
    }

    /**
     * The subscription is committed at once, so later writes keep messages for the client.
     */
    private static void subscribe(String client, String queue) throws Exception {
        IMessageServiceSession session = session(client);
        session.subscribeToQueue(queue);
        session.commit();
    }

    /** The next message of the queue for the client, acknowledged. */
    private static IMessage readOne(String client, String queue) throws Exception {
        // Reading, acknowledging and committing in one go moves the client past the message before
        // the test inspects it.
        IMessageServiceSession session = session(client);
        IMessageReader<IMessage> reader = (IMessageReader<IMessage>) session.getQueueReader(queue);
        IMessage message = reader.read();
        reader.acknowledge(message.getMessageId());
        session.commit();
        return message;
    }

    /**
     * Filtering on the subscriber as well picks one row when several subscribers share a
     * correlation id, as the two receivers of cp_rcpt do.
     */
    private static int receiptStatus(String correlationId, String subscriberId) throws Exception {
        try (IDataAccessSession session = DataAccessContext.openSession();
                PreparedStatement statement = ((WrappedDBConnection) session.getConnection()).prepareStatement(
                        "SELECT Status FROM MessageQueue_Rcpts WHERE Correlation_Id = ? AND Subscriber_Id = ?", false)) {
            statement.setString(1, correlationId);
            statement.setString(2, subscriberId);
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getInt(1);
            }
        }
    }
}
