/*
 * Runs the queue connector actions against database-backed message service queues the way the
 * engine would, with a Host standing in for the dispatching host and its worker.
 * CreateWorkListAction builds work items from a saved connections diagram. DispatchWorkItemsAction
 * and ProcessWorkListAction write the items to the host's dispatch queue and read the answers
 * back, and the tests check which items go out again and which are held in the results. Host wraps
 * the database queues in proxies that park each work item in IN_TRANSIT and send only its key, and
 * Host.work plays the worker. Each test uses its own queue names.
 */
package com.lorvemex.messageService.queueConnector;

import static com.lorvemex.core.processConnections.IProcessConnectionDef.IdType.PROCESS;
import static com.lorvemex.core.processConnections.IProcessConnectionDef.IdType.QUEUE;
import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.ProcessConnectionDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueConnectionProviderDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueConnectorDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueProviderEndpointReference;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.core.processConnections.QueueDefKey;
import com.lorvemex.core.queues.IPollingQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.xml.XMLDeserializerUtil;
import com.lorvemex.core.xml.XMLSerializerUtil;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.ZippedTextMessage;
import com.lorvemex.messageService.queueConnector.actions.CreateWorkListAction;
import com.lorvemex.messageService.queueConnector.actions.DispatchWorkItemsAction;
import com.lorvemex.messageService.queueConnector.actions.ProcessWorkListAction;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The queue connector actions, run as the engine runs them, with the host's dispatch queue and worker. */
public class QueueConnectorTest {

    /** The host's queues carry each work item as a database queue text message naming it. */
    private static final Map<String, Object> IN_TRANSIT = new ConcurrentHashMap<>();

    /**
     * Opened before each test and closed after it, so every test runs with a data access session
     * open, as the actions do under the engine.
     */
    private IDataAccessSession dataSession;

    @BeforeEach
    void openSession() throws Exception {
        dataSession = DataAccessContext.openSession();
    }

    @AfterEach
    void closeSession() throws Exception {
        dataSession.close();
    }

    /** The wildcard items carry their connector's poll interval and transform too. */
    @Test
    void workListHasOneItemPerConnectorOfTheHost() throws Exception {
        // The diagram gets the "from" and "to" database providers that every connector below uses
        // for its in and out connections.
        ProcessConnectionsDef diagram = diagram("qc12Defs");
        // qcMine runs on the device type passed to the action, so it yields one item carrying its
        // batch size 5, poll interval 2000 and transform.
        QueueConnectorDef mine = connector(diagram, "qcMine", "qc12Device", "qc12In", "qc12Out");
        mine.setBatchSize(5);
        mine.setPollInterval(2000);
        mine.setTransform("mine.xsl");
        // This connector is bound to another host, so it must yield no item.
        connector(diagram, "qcOther", "otherHost", "qc12OtherIn", "qc12OtherOut");
        // With no host id and queue patterns ending in ".*", this connector is expanded per
        // matching queue; it has no batch size set, and its items show 10.
        QueueConnectorDef wild = connector(diagram, "qcWild", null, "qc12Src.*", "qc12Sub.*");
        wild.setPollInterval(3000);
        wild.setTransform("wild.xsl");
        ((QueueDef) diagram.getQueues().get(new QueueDefKey("qcWildOut"))).setWildCard("*");
        // Subscribing clients to qc12Sub.x and qc12Sub.y gives the out pattern two queues to
        // match; the expected list has one wild item for each, its source queue taking the same
        // suffix.
        for (String subscribed : List.of("qc12Sub.x", "qc12Sub.y")) {
            IMessageServiceSession session = connect(subscribed + "Client");
            session.subscribeToQueue(subscribed);
            session.commit();
        }

        // The action writes its work list under lorvemex.coreUI.List in this separate output data,
        // not in its input.
        IApplicationProcessData out = new ApplicationProcessData();
        assertEquals("Success", run(new CreateWorkListAction(), data("lorvemex.messageService.DeviceTypeId", "qc12Device",
                "lorvemex.messageService.ProcessConnectionsDefId", "qc12Defs"), out));
        assertEquals(List.of("qcMine:from:to:qc12In:qc12Out 5 2000 mine.xsl", "qcWild:from:to:qc12Src.x:qc12Sub.x 10 3000 wild.xsl",
                "qcWild:from:to:qc12Src.y:qc12Sub.y 10 3000 wild.xsl"), describe(out.getData("lorvemex.coreUI.List")));
    }

    @Test
    void dispatchSendsAgainReleasesAndHoldsByResponse() throws Exception {
        // Each test names its own dispatch and response queues, so items left on one test's queues
        // never reach another's.
        Host host = new Host("qc12Dispatch", "qc12Responses");
        // Every item holds 2 entries; the answers below report full as moving 2, partial 1, and
        // failed 0 with a transfer error.
        List<IQueueConnectorWorkItem> list = items("full", "partial", "failed");
        // The 800 ms timeout is what lets the unanswered full item go out again in the third
        // dispatch.
        IApplicationProcessData data = data("lorvemex.coreUI.List", list, "lorvemex.coreUI.MaxQueueEntries", 10,
                "lorvemex.coreUI.TimeoutMS", 800, "lorvemex.coreUI.QueueWriter", host.dispatch,
                "lorvemex.coreUI.QueueReader", host.responses);
        // The queue is empty and the limit is 10, so the first run writes all three items.
        assertEquals("Success", dispatch(data));
        assertEquals(3, host.dispatch.getNumberQueuedItems());
        // This is the send time of the first round, from which failed's 3000 ms retry delay is
        // measured.
        long sent = System.currentTimeMillis();
        // A retry delay of 60000 ms keeps partial held for the rest of the test, while failed's
        // 3000 ms ends before the third dispatch.
        assertEquals(List.of("full", "partial", "failed"), host.work(Map.of("full", new Object[] {"SUCCESS", 2, 60000L},
                "partial", new Object[] {"SUCCESS", 1, 60000L}, "failed", new Object[] {"TRANSFER_ERROR", 0, 3000L})));
        Thread.sleep(600); // the database reader reports a queue it found empty as empty for 500 ms

        // Only full, which moved as many entries as it held, goes out again at once; partial and
        // failed are now held in QueueConnectorResults.
        assertEquals("Success", dispatch(data));
        long resent = System.currentTimeMillis();
        // The worker reads full but does not answer it this time, so only its timeout can bring it
        // back.
        assertEquals(List.of("full"), host.work(Map.of()));
        assertEquals(Set.of("partial", "failed"), names(data.getData("lorvemex.messageService.QueueConnectorResults")));

        // past failed's retry time (sent + 3000) and full's timeout (resent + 800)
        Thread.sleep(Math.max(0, Math.max(sent + 3100, resent + 900) - System.currentTimeMillis()));
        // failed leaves the results once its retry time has passed and is sent again, while
        // partial's 60000 ms delay keeps it held.
        assertEquals("Success", dispatch(data));
        assertEquals(Set.of("partial"), names(data.getData("lorvemex.messageService.QueueConnectorResults")));
        assertEquals(List.of("failed", "full"), host.work(Map.of()), "failed is past its retry time, full timed out");
    }

    /** The limit is reached when the dispatch queue holds MaxQueueEntries. */
    @Test
    void dispatchStopsWhenTheQueueHoldsMaxQueueEntries() throws Exception {
        // The limit of 2 is lower than the three items.
        Host host = new Host("qc12Limited", "qc12LimitedResponses");
        IApplicationProcessData data = data("lorvemex.coreUI.List", items("a", "b", "c"), "lorvemex.coreUI.MaxQueueEntries", 2,
                "lorvemex.coreUI.TimeoutMS", 60000, "lorvemex.coreUI.QueueWriter", host.dispatch,
                "lorvemex.coreUI.QueueReader", host.responses);
        // The first run writes a and b and stops at the limit, leaving c.
        assertEquals("Success", dispatch(data));
        assertEquals(2, host.dispatch.getNumberQueuedItems());
        // Nothing has read the queue, which still holds 2 items, so this run reports the limit
        // instead of writing c.
        assertEquals("QueueEntriesLimitExceeded", dispatch(data));
        data.setData("lorvemex.coreUI.List", new ArrayList<>());
        // An empty list gives NoSuchRecord even though the queue is still at its limit.
        assertEquals("NoSuchRecord", dispatch(data));
    }

    /** A list longer than MaxQueueEntries is written up to the limit, the rest on a later run. */
    @Test
    void processWorkListWritesUpToMaxQueueEntries() throws Exception {
        Host host = new Host("qc12Whole", "qc12WholeResponses");
        IApplicationProcessData data = data("lorvemex.coreUI.List", items("x", "y", "z"), "lorvemex.coreUI.MaxQueueEntries", 2,
                "lorvemex.coreUI.TimeoutMS", 60000, "lorvemex.coreUI.QueueWriter", host.dispatch,
                "lorvemex.coreUI.QueueReader", host.responses);
        // This run writes x and y, and then the queue holds 2, which is the limit.
        assertEquals("Success", run(new ProcessWorkListAction(), data, data));
        assertEquals(2, host.dispatch.getNumberQueuedItems());
        // The same list again finds the queue full, so z is still not written.
        assertEquals("QueueEntriesLimitExceeded", run(new ProcessWorkListAction(), data, data));
        data.setData("lorvemex.coreUI.MaxQueueEntries", 3);
        // With the limit raised to 3 there is room, and z goes out.
        assertEquals("Success", run(new ProcessWorkListAction(), data, data));
        // the same transfer made for another process is the one in progress
        IConnectionProviderDef provider = new QueueConnectionProviderDef("db", null, null);
        // This item has the same from queue "x" and to queue as before, but under process
        // qc12Other.
        data.setData("lorvemex.coreUI.List", new ArrayList<>(List.of(new QueueConnectorWorkItem("qc12Other", provider, "x", provider, "qc12To", 2))));
        data.setData("lorvemex.coreUI.MaxQueueEntries", 4);
        // A limit of 4 leaves room, so InProgress comes from the match on x, not from the queue
        // size; nothing new is written, as the worker's read of only x, y and z shows.
        assertEquals("InProgress", run(new ProcessWorkListAction(), data, data));
        assertEquals(List.of("x", "y", "z"), host.work(Map.of()));
    }

    @Test
    void serviceDefinitionKeepsItsHostIdThroughXML() throws Exception {
        QueueConnectorServiceDefinition definition = new QueueConnectorServiceDefinition();
        definition.setHostId("qc12Host");
        // The first assertion checks the host id survives the XML round trip; the second checks
        // that the read object serialises to identical XML.
        String xml = XMLSerializerUtil.getInstance().getXML(definition);
        Object read = XMLDeserializerUtil.getInstance().createFromXML(xml);
        assertEquals("qc12Host", ((QueueConnectorServiceDefinition) read).getHostId(), xml);
        assertEquals(xml, XMLSerializerUtil.getInstance().getXML(read));
    }

    /** A stored diagram with the database providers "from" and "to". */
    public static ProcessConnectionsDef diagram(String id) {
        ProcessConnectionsDef diagram = new ProcessConnectionsDef();
        for (String provider : List.of("from", "to")) {
            // Both providers use DatabaseMessageServiceConnectionFactory with an empty endpoint
            // reference.
            diagram.addConnectionProvider(new QueueConnectionProviderDef(provider,
                    DatabaseMessageServiceConnectionFactory.class.getName(), new QueueProviderEndpointReference()));
        }
        // The diagram is saved under id, which the work list action is given as
        // ProcessConnectionsDefId.
        new ProcessConnectionsDefServer().save(new ProcessConnectionsDefKey(id), diagram);
        return diagram;
    }

    /** A queue connector moving queue fromName (connection id + "In") to toName (id + "Out"). */
    public static QueueConnectorDef connector(ProcessConnectionsDef diagram, String id, String hostId, String fromName,
            String toName) {
        // hostId may be null, as the wild connector in the work list test shows.
        QueueConnectorDef connector = new QueueConnectorDef(id, hostId);
        // The queue keys are id + "In" and id + "Out", holding the given names. The input
        // connection runs from queue to process over provider "from", and the output connection
        // from process to queue over "to".
        diagram.addConnectedProcess(connector).addQueue(new QueueDef(id + "In", fromName)).addQueue(new QueueDef(id + "Out", toName))
                .addProcessConnection(new ProcessConnectionDef(id + "In", QUEUE, id + "In", PROCESS, id, "from"))
                .addProcessConnection(new ProcessConnectionDef(id + "Out", PROCESS, id, QUEUE, id + "Out", "to"));
        return connector;
    }

    /** Each work item as "process:from:to:fromQueue:toQueue items pollInterval transform". */
    public static List<String> describe(Object list) {
        List<String> described = new ArrayList<>();
        for (Object item : (List<?>) list) {
            IQueueConnectorWorkItem workItem = (IQueueConnectorWorkItem) item;
            // The item's own toString supplies the "process:from:to:fromQueue:toQueue" part.
            described.add(item + " " + workItem.getNumberOfItems() + " " + workItem.getConfiguredPollInterval() + " "
                    + workItem.getTransform());
        }
        return described;
    }

    public static IApplicationProcessData data(Object... pairs) throws Exception {
        IApplicationProcessData data = new ApplicationProcessData();
        // The arguments alternate key and value, and each key must be a String; an odd count
        // throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.setData((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    public static String run(IUIAction action, IApplicationProcessData in, IApplicationProcessData out) throws Exception {
        // The outcome is turned into a string so tests can compare it with "Success",
        // "NoSuchRecord" and the like.
        return action.execute(in, out).toString();
    }

    private static String dispatch(IApplicationProcessData data) throws Exception {
        // The same data is both input and output, so the list and results the action leaves there
        // carry over to the next dispatch call.
        return run(new DispatchWorkItemsAction(), data, data);
    }

    /** Work items of two each from the named queues. */
    private static List<IQueueConnectorWorkItem> items(String... fromQueues) {
        List<IQueueConnectorWorkItem> items = new ArrayList<>();
        for (String fromQueue : fromQueues) {
            IConnectionProviderDef provider = new QueueConnectionProviderDef("db", null, null);
            // Items differ only in their from queue, which Host.work's answer map and names use as
            // the key; all share connector qc12Connector, queue qc12To and 2 entries.
            items.add(new QueueConnectorWorkItem("qc12Connector", provider, fromQueue, provider, "qc12To", 2));
        }
        return items;
    }

    private static Set<String> names(Object items) {
        Set<String> names = new HashSet<>();
        // The results are read as a Set of work items and reduced to their from-queue names, so
        // the assertions ignore order.
        for (Object item : (Set<?>) items) {
            names.add(((IQueueConnectorWorkItem) item).getFromQueueName());
        }
        return names;
    }

    private static IMessageServiceSession connect(String clientId) throws Exception {
        // Each call opens a new database-backed connection under the given client id and returns
        // an auto-acknowledging session.
        IMessageServiceConnection connection = (IMessageServiceConnection) new DatabaseMessageServiceConnectionFactory()
                .createConnection(clientId, null);
        connection.open();
        return connection.getSession(AUTO_ACKNOWLEDGE);
    }

    /** The host's part: the dispatch queue and response queue over the database queue, and the worker. */
    private static final class Host {

        /**
         * dispatch and responses are the dispatcher's side, handed to the actions; workerReader
         * and workerWriter are the worker's side, used by work.
         */
        final IQueueWriter<Object> dispatch;
        final IPollingQueueReader<Object> responses;
        final IPollingQueueReader<Object> workerReader;
        final IQueueWriter<Object> workerWriter;

        Host(String dispatchQueue, String responseQueue) throws Exception {
            IMessageServiceSession dispatcher = connect(dispatchQueue + "Dispatcher");
            IMessageServiceSession worker = connect(dispatchQueue + "Worker");
            // Subscriptions come before the readers are taken: the dispatcher listens on the
            // response queue and the worker on the dispatch queue, each under its own client id.
            dispatcher.subscribeToQueue(responseQueue);
            worker.subscribeToQueue(dispatchQueue);
            // Each queue is wrapped by hostQueue, so the actions and the worker pass work items
            // while the database queues carry only text messages.
            dispatch = hostQueue(IQueueWriter.class, dispatcher.getQueueWriter(dispatchQueue));
            responses = hostQueue(IPollingQueueReader.class, dispatcher.getQueueReader(responseQueue));
            workerReader = hostQueue(IPollingQueueReader.class, worker.getQueueReader(dispatchQueue));
            workerWriter = hostQueue(IQueueWriter.class, worker.getQueueWriter(responseQueue));
            worker.commit(); // the queues go on in the test's data access session
            dispatcher.commit();
        }

        /**
         * Reads every dispatched item, answers those named in the map (from-queue name to result, count, retry
         * delay) on the response queue, and gives the from-queue names read.
         */
        List<String> work(Map<String, Object[]> answers) throws Exception {
            List<String> read = new ArrayList<>();
            // The loop reads until the reader returns null, taking every item dispatched since the
            // last call.
            for (Object next = workerReader.read(); next != null; next = workerReader.read()) {
                IQueueConnectorWorkItem item = (IQueueConnectorWorkItem) next;
                read.add(item.getFromQueueName());
                Object[] answer = answers.get(item.getFromQueueName());
                // Items missing from the map are read but left unanswered, which is how the tests
                // make an item wait for its timeout.
                if (answer != null) {
                    item.setResult((String) answer[0]);
                    item.setNumberOfItemsTransferred((Integer) answer[1]);
                    item.setRetryDelay((Long) answer[2]);
                    // The same item object, with its result fields set, goes back through the
                    // proxy onto the response queue.
                    workerWriter.write(item);
                }
            }
            return read;
        }

        @SuppressWarnings("unchecked")
        private static <Q> Q hostQueue(Class<?> type, Object databaseQueue) {
            // The proxy implements only the given interface and forwards each call, through the
            // same Method, to the database queue object.
            return (Q) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                // A write stores its real argument in IN_TRANSIT under a random UUID and sends a
                // zipped text message holding only that UUID.
                if (method.getName().equals("write")) {
                    String id = UUID.randomUUID().toString();
                    IN_TRANSIT.put(id, args[0]);
                    ITextMessage<?> message = new ZippedTextMessage();
                    message.setText(id);
                    args = new Object[] {message};
                }
                Object result = method.invoke(databaseQueue, args);
                // A non-null read takes the UUID from the message text, then removes and returns
                // the stored object. Null reads and every other call, such as
                // getNumberQueuedItems, return the database queue's result unchanged.
                return method.getName().equals("read") && result != null
                        ? IN_TRANSIT.remove(((ITextMessage<?>) (IMessage<?>) result).getText()) : result;
            });
        }
    }
}
