/*
 * Drives the database message service through real sessions, then reads back the bookkeeping those
 * sessions leave behind. Two clients subscribe, the first writes two messages to as_q.1, and the
 * second reads one with automatic acknowledgement. Inside a data-access session the test then
 * queries the active-subscription, active-queue and message-pointer servers. The helpers open a
 * fresh connection per session, build a queue-name filter, and turn keyed list elements into a
 * sorted map for string comparison.
 */
package com.lorvemex.messageService.activeSubscription;

import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.listFilters.TextValueFilter;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IServer;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.activeQueue.ActiveQueue;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IMessagePointer;
import com.lorvemex.messageService.message.IMessagePointerKey;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessagePointer;
import com.lorvemex.messageService.message.MessagePointerKey;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ActiveSubscriptionsQueuesAndPointersTest {

    @Test
    void subscriptionsQueuesAndPointersOfSubscribedClients() throws Exception {
        // asXq.3 differs from the pattern as_q.* only where the pattern has '_', which the
        // name-matching check below relies on.
        subscribe("asClient1", "as_q.1", "as_q.2", "asXq.3");
        subscribe("asClient2", "as_q.1");
        IMessageServiceSession session = session("asClient1", CLIENT_ACKNOWLEDGE);
        for (String text : new String[] {"a", "b"}) {
            ITextMessage message = session.createTextMessage();
            message.setText(text);
            writer(session, "as_q.1").write(message);
        }
        session.commit();
        // With AUTO_ACKNOWLEDGE the single read acknowledges the first message, which shows up
        // below as asClient2's last-acked id of 1.
        session = session("asClient2", AUTO_ACKNOWLEDGE);
        reader(session, "as_q.1").read();
        session.commit();

        // The entity-server calls below run inside this data-access session, which the try block
        // closes afterwards.
        try (IDataAccessSession db = DataAccessContext.openSession()) {
            IActiveSubscriptionServer subscriptions = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            // Both clients subscribe to as_q.1, so filtering on that queue returns one
            // subscription per client, keyed by client id.
            assertEquals("{asClient1=as_q.1, asClient2=as_q.1}", data(subscriptions.listAll(criteria("as_q.1")), "clientId", "queueName").toString());
            assertEquals("[as_q.1, as_q.2]", new TreeSet<>(subscriptions.listMatchingQueueNames("*", "as_q.*")).toString(),
                    "'_' is no LIKE wildcard, asXq.3 does not match");
            Map<String, Integer> counts = subscriptions.getQueueActiveSubscriberCounts();
            // The counts follow the subscribe calls: two clients on as_q.1, and only asClient1 on
            // the other two queues.
            assertEquals(List.of(2, 1, 1), List.of(counts.get("as_q.1"), counts.get("as_q.2"), counts.get("asXq.3")));

            IServer<?, ?> activeQueues = (IServer<?, ?>) EntityServerProxy.getServer(ActiveQueue.ENTITY_QNAME);
            // After the two writes, the queue's next message id is 3.
            assertEquals("{as_q.1=3}", data(activeQueues.listAll(criteria("as_q.1")), "queueName", "nextMessageId").toString());

            @SuppressWarnings("unchecked")
            IServer<IMessagePointerKey, IMessagePointer> pointers =
                    (IServer<IMessagePointerKey, IMessagePointer>) EntityServerProxy.getServer(MessagePointer.ENTITY_QNAME);
            // asClient1 never read, so its pointer stays at 0.
            assertEquals(0L, pointers.load(new MessagePointerKey("as_q.1", "asClient1"), LockType.READ_LOCK).getLastAcked());
            assertEquals(1L, pointers.load(new MessagePointerKey("as_q.1", "asClient2"), LockType.READ_LOCK).getLastAcked());
        }
    }

    @SuppressWarnings("rawtypes")
    private static Map<Object, Object> data(List<IKeyedListElement> elements, String key, String value) {
        Map<Object, Object> data = new TreeMap<>();
        for (IKeyedListElement element : elements) {
            data.put(element.getData().get(key), element.getData().get(value));
        }
        return data;
    }

    /**
     * Builds list criteria with one text filter on the QueueName field, matched against the given
     * queue name.
     */
    private static IListCriteria criteria(String queue) {
        IListCriteria criteria = new ListCriteria();
        criteria.getFilters().add(new TextValueFilter("QueueName", queue));
        return criteria;
    }

    /**
     * Subscribes the client to every given queue in one session and commits them together.
     */
    private static void subscribe(String clientId, String... queues) throws Exception {
        IMessageServiceSession session = session(clientId, CLIENT_ACKNOWLEDGE);
        for (String queue : queues) {
            session.subscribeToQueue(queue);
        }
        session.commit();
    }

    /**
     * Each call creates and opens a new connection for the client id with no endpoint, and returns
     * a session with the given acknowledgement method.
     */
    private static IMessageServiceSession session(String clientId, AcknowledgementMethod method) throws Exception {
        IMessageServiceConnection connection =
                (IMessageServiceConnection) new DatabaseMessageServiceConnectionFactory().createConnection(clientId, null);
        connection.open();
        return connection.getSession(method);
    }

    @SuppressWarnings("unchecked")
    private static IMessageWriter<IMessage> writer(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageWriter<IMessage>) session.getQueueWriter(queue);
    }

    @SuppressWarnings("unchecked")
    private static IMessageReader<IMessage> reader(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageReader<IMessage>) session.getQueueReader(queue);
    }
}
