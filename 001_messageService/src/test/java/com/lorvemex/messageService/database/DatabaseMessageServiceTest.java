/*
 * Exercises the database-backed message service end to end through its connection factories:
 * writing, reading and acknowledging messages, rollback, named data sources, several subscribers
 * per queue, and the JMX and management beans that report subscribers. Each test opens connections
 * with the open helper and takes a fresh session for each unit of work, ending it with commit or
 * rollback. The static helpers cast the session's readers and writers to the message type and
 * write text messages. They also build bean names and read a client's last acknowledged id from
 * the message store inside their own data-access session.
 */
package com.lorvemex.messageService.database;

import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.processConnections.IDatabaseQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.Message;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseMessageServiceTest {

    /** Plain and notifying factory. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void queueRoundTrip(boolean notifying) throws Exception {
        // The queue name carries the parameter, so the plain and notifying runs never share a
        // queue.
        String queue = "dbRoundTrip" + notifying;
        IMessageServiceConnection connection = open(notifying ? new NotifyingDatabaseMessageServiceConnectionFactory()
                : new DatabaseMessageServiceConnectionFactory(), "roundTripClient", null);
        assertEquals(notifying, connection.getNotifyOnChange());
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue(queue);
        write(session, queue, "one", "two", "three");
        IDataMessage data = session.createDataMessage();
        data.setData(new byte[] {1, 2, 3});
        writer(session, queue).write(data);
        session.commit();

        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        IMessageReader<IMessage> reader = reader(session, queue);
        IMessage first = reader.read();
        assertEquals("one", text(first));
        // With CLIENT_ACKNOWLEDGE a read does not move the client's position, so the same message
        // comes back until it is acknowledged.
        assertEquals(first.getMessageId(), reader.read().getMessageId(), "unacknowledged, it comes again");
        reader.acknowledge(first.getMessageId());
        // The batch asks for up to ten but gets the three messages still pending after the first
        // was acknowledged.
        IMessage[] rest = reader.readBatch(10);
        assertEquals(3, rest.length);
        assertEquals("two", text(rest[0]));
        assertEquals("three", text(rest[1]));
        assertArrayEquals(new byte[] {1, 2, 3}, ((IDataMessage) rest[2]).getData());
        // Only the last message of the batch is acknowledged; because the next reading session
        // gets "four" first, this also covers "two" and "three".
        reader.acknowledge(rest[2].getMessageId());
        assertEquals("PersistentLocal", reader.getQueueType());
        session.commit();

        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        write(session, queue, "dropped");
        // The rolled-back "dropped" message is never delivered, as the read of "four" below shows.
        session.rollback();
        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        write(session, queue, "four");
        session.commit();

        session = connection.getSession(AUTO_ACKNOWLEDGE);
        reader = reader(session, queue);
        assertEquals("four", text(reader.read()));
        assertNull(reader.readWait(50), "read acknowledged it; the queue is empty");
        session.commit();
        connection.close();
    }

    @Test
    void namedDataSourceIsAStoreOfItsOwn() throws Exception {
        // A dynamic proxy implements the endpoint interface: getDatasourceName returns
        // "otherStore" and every other method returns null, so the factory sees only a data-source
        // name.
        IDatabaseQueueProviderEndpointReference endpoint = (IDatabaseQueueProviderEndpointReference) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IDatabaseQueueProviderEndpointReference.class},
                (proxy, method, args) -> method.getName().equals("getDatasourceName") ? "otherStore" : null);
        IMessageServiceConnection named = open(new DatabaseMessageServiceConnectionFactory(), "namedClient", endpoint);
        IMessageServiceSession session = named.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbNamed");
        write(session, "dbNamed", "elsewhere");
        session.commit();
        session = named.getSession(CLIENT_ACKNOWLEDGE);
        assertEquals("elsewhere", text(reader(session, "dbNamed").read()));
        session.commit();

        // With a null endpoint, the same client and queue name are opened against the default
        // store.
        session = open(new DatabaseMessageServiceConnectionFactory(), "namedClient", null).getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbNamed");
        assertNull(reader(session, "dbNamed").read(), "the default store has no such message");
        session.commit();
    }

    @Test
    void twoSubscribersEachReadEveryMessage() throws Exception {
        IQueueConnectionFactory factory = new DatabaseMessageServiceConnectionFactory();
        // Both clients share one factory, and each subscribes and commits before any message is
        // written.
        List<IMessageServiceConnection> clients = List.of(open(factory, "clientA", null), open(factory, "clientB", null));
        for (IMessageServiceConnection client : clients) {
            IMessageServiceSession session = client.getSession(CLIENT_ACKNOWLEDGE);
            session.subscribeToQueue("dbShared");
            session.commit();
        }
        IMessageServiceSession session = clients.get(0).getSession(CLIENT_ACKNOWLEDGE);
        write(session, "dbShared", "x", "y");
        session.commit();
        // Each subscriber reads both messages in order, so a read by one client does not consume a
        // message for the other.
        for (IMessageServiceConnection client : clients) {
            session = client.getSession(AUTO_ACKNOWLEDGE);
            IMessageReader<IMessage> reader = reader(session, "dbShared");
            assertEquals("x", text(reader.read()));
            assertEquals("y", text(reader.read()));
            session.commit();
        }
    }

    @Test
    void subscriptionsAndMonitoring() throws Exception {
        IQueueConnectionFactory factory = new DatabaseMessageServiceConnectionFactory();
        IMessageServiceConnection connection = open(factory, "monitorClient", null);
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        // The subscriber bean's name joins the queue and the client id; after the unsubscribe
        // below, it is checked to be unregistered.
        ObjectName subscriber = mbean("QueueManager->Subscriber->dbMonitored->monitorClient");
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbMonitored");
        write(session, "dbMonitored", "a", "b");
        session.commit();

        // After one subscribe and two writes, the management bean, the message store and three JMX
        // beans are checked: one subscriber, a pointer at 0, and two pending items.
        assertArrayEquals(new String[] {"monitorClient"}, factory.createManagementBean().getSubscribers("dbMonitored"));
        assertEquals(0L, lastAcked("monitorClient", "dbMonitored"));
        assertEquals(2, jmx.getAttribute(subscriber, "PendingItemCount"));
        assertEquals(2, jmx.getAttribute(mbean("StatusMonitor->QueueStatus->QueueStatus->dbMonitored"), "PendingItemCount"));
        assertEquals(1, jmx.getAttribute(mbean("QueueManager->Queue->dbMonitored"), "SubscriberCount"));
        assertTrue(QueueManager.getInstance().testLocalQueue("dbMonitored"));

        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbMonitored");
        session.commit();
        assertEquals(0L, lastAcked("monitorClient", "dbMonitored"), "subscribing again keeps the position");
        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        // Unsubscribing removes the subscriber from the management bean, makes lastAcked return
        // -1, and unregisters the subscriber's JMX bean.
        session.unsubscribeToQueue("dbMonitored");
        session.commit();
        assertEquals(0, factory.createManagementBean().getSubscribers("dbMonitored").length);
        assertEquals(-1L, lastAcked("monitorClient", "dbMonitored"));
        assertFalse(jmx.isRegistered(subscriber));
    }

    @Test
    void rollbackAfterSubscribingKeepsNeitherSubscriptionNorWrites() throws Exception {
        IMessageServiceConnection connection = open(new DatabaseMessageServiceConnectionFactory(), "rollbackClient", null);
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbRolledBack");
        write(session, "dbRolledBack", "lost");
        // The rollback discards the subscription and the write together, so no subscriber is
        // recorded and the later read gets "kept" rather than "lost".
        session.rollback();
        assertEquals(0, new DatabaseMessageServiceMbean().getSubscribers("dbRolledBack").length);

        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbRolledBack");
        write(session, "dbRolledBack", "kept");
        session.commit();
        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        assertEquals("kept", text(reader(session, "dbRolledBack").read()));
        session.commit();
    }

    @Test
    void messageWrittenAfterAnEmptyReadIsReadOnceTheEmptyMarkerExpires() throws Exception {
        IMessageServiceConnection connection = open(new DatabaseMessageServiceConnectionFactory(), "lateClient", null);
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("dbLate");
        session.commit();
        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        // The queue is subscribed but empty, so this first read returns null before anything is
        // written.
        assertNull(reader(session, "dbLate").read());
        session.commit();
        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        write(session, "dbLate", "arrived");
        session.commit();
        session = connection.getSession(CLIENT_ACKNOWLEDGE);
        // readWait gets 3000 here, far above the 50 used in queueRoundTrip, so the message written
        // after the empty read can still arrive within the call.
        assertEquals("arrived", text(reader(session, "dbLate").readWait(3000)));
        session.commit();
    }

    /**
     * Creates the connection through the given factory for the client id and endpoint, then opens
     * it before returning; a null endpoint gives the default store, as
     * namedDataSourceIsAStoreOfItsOwn shows.
     */
    static IMessageServiceConnection open(IQueueConnectionFactory factory, String clientId,
            IQueueProviderEndpointReference endpoint) throws Exception {
        IMessageServiceConnection connection = (IMessageServiceConnection) factory.createConnection(clientId, endpoint);
        connection.open();
        return connection;
    }

    @SuppressWarnings("unchecked")
    static IMessageWriter<IMessage> writer(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageWriter<IMessage>) session.getQueueWriter(queue);
    }

    @SuppressWarnings("unchecked")
    static IMessageReader<IMessage> reader(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageReader<IMessage>) session.getQueueReader(queue);
    }

    /**
     * Writes one text message per given text, in order, each through a writer looked up again for
     * the queue; nothing is committed here.
     */
    static void write(IMessageServiceSession session, String queue, String... texts) throws Exception {
        for (String text : texts) {
            ITextMessage message = session.createTextMessage();
            message.setText(text);
            writer(session, queue).write(message);
        }
    }

    /**
     * Builds a name in the Lorvemex domain whose key "name" holds the quoted form of the given
     * text, which must match how the beans were registered.
     */
    static ObjectName mbean(String name) throws Exception {
        return new ObjectName("Lorvemex", "name", ObjectName.quote(name));
    }

    /**
     * Opens its own data-access session to ask the message store for the client's last
     * acknowledged id on the queue; the monitoring test sees -1 once the client has unsubscribed.
     */
    static long lastAcked(String clientId, String queue) throws Exception {
        try (IDataAccessSession session = DataAccessContext.openSession()) {
            return ((IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME)).getLastAcked(clientId, queue);
        }
    }

    /**
     * Casts to ITextMessage, so passing a data message here would throw ClassCastException.
     */
    static String text(IMessage message) {
        return ((ITextMessage) message).getText();
    }
}
