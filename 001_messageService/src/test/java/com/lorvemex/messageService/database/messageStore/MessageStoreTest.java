/*
 * Tests the database message store against a live data-access context. Messages are written
 * straight to the store server with chosen expiry times. The purge thread is started and stopped
 * through its actions. Queue sizes, pending counts and receipt rows are then read back to check
 * the result. Helpers open a fresh data-access session around each store call and open
 * client-acknowledge sessions through the database connection factory, so the tests reach the
 * store both at the server level and through the reader and writer API. The tests share the
 * store's tables and keep their data apart only by queue and client names.
 */
package com.lorvemex.messageService.database.messageStore;

import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.actions.SendMessageToQueueAction;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.database.actions.StartMessagePurging;
import com.lorvemex.messageService.database.actions.StopMessagePurging;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.database.queues.LocalSequencedPersistentMessageQueueWriter;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.message.TextMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class MessageStoreTest {

    /** Expired messages go in batches; a start after a stop purges again. */
    @Test
    void purgingDeletesExpiredMessagesAndStartsAgainAfterAStop() throws Exception {
        String queue = "dbPurged";
        long now = System.currentTimeMillis();
        // Three of the four expiry times are in the past, so a purge should leave one message. For
        // example, with now = 10000 the times 7000, 8000 and 9000 have expired and 610000 has not.
        store(queue, now - 3000, now - 2000, now - 1000, now + 600000);
        try {
            // startPurging sets a transaction size of 2, so the three expired rows take more than
            // one batch to delete.
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, startPurging());
            // awaitSize polls for up to 15 seconds, because the purge runs on its own thread and
            // the delete is not seen at once.
            awaitSize(queue, 1);
            // an interrupt only cuts a pause short: the thread does not keep the flag and spin
            List<Thread> purgers = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> thread.getName().equals("Message Store Purge Process")).toList();
            // The threads are found by their name, since the purge actions return no handle to
            // them.
            purgers.forEach(Thread::interrupt);
            // The 300 ms pause lets each interrupted thread wake and handle the interrupt before
            // its flag is checked.
            Thread.sleep(300);
            assertTrue(purgers.stream().noneMatch(Thread::isInterrupted));
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, new StopMessagePurging().execute(data(), data()));

            // One more expired message is written after the stop. The unexpired message from the
            // first round keeps the expected size at 1, so only a restarted thread can bring the
            // count back down.
            store(queue, System.currentTimeMillis() - 1000);
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, startPurging());
            awaitSize(queue, 1);
        } finally {
            new StopMessagePurging().execute(data(), data()); // the thread purges every queue: never leave it running
        }
    }

    /** Clearing or deleting one queue leaves the other queues in the shared tables. */
    @Test
    void clearingOrDeletingAQueueLeavesTheOthers() throws Exception {
        // The same client subscribes to both queues, and each subscription is committed before any
        // message is written, so dbKept has a pending item to count later.
        for (String queue : new String[] {"dbCleared", "dbKept"}) {
            IMessageServiceSession session = session("keeper");
            session.subscribeToQueue(queue);
            session.commit();
        }
        // Ten minutes ahead, so no purge can remove these messages during the test.
        long later = System.currentTimeMillis() + 600000;
        store("dbCleared", later, later);
        store("dbKept", later);
        // The store server calls are made while this session is open, and try-with-resources
        // closes it afterwards.
        try (IDataAccessSession db = DataAccessContext.openSession()) {
            IMessageStoreServer<?, ?> store = (IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME);
            // Clearing dbCleared removes its two messages but must not touch the one row of dbKept
            // in the same table.
            store.clearQueue("dbCleared");
            assertEquals(0, store.getTotalQueueSize("dbCleared"));
            assertEquals(1, store.getTotalQueueSize("dbKept"));
            // Deleting the queue after clearing it must still leave dbKept's message and its
            // pending count for keeper at 1.
            store.deleteQueue("dbCleared");
            assertEquals(1, store.getTotalQueueSize("dbKept"));
            assertEquals(1, store.getPendingItemCount("dbKept", "keeper"));
        }
    }

    /** A message sent by SendMessageToQueueAction carries the writer's expiry: a purge leaves it to be read. */
    @Test
    void sentMessageSurvivesAPurge() throws Exception {
        String queue = "dbSentPurged";
        // The reader subscribes and commits before the send, so the sent message is pending for
        // it.
        IMessageServiceSession session = session("sentReader");
        session.subscribeToQueue(queue);
        session.commit();
        IApplicationProcessData in = data();
        in.setData(SendMessageToQueueAction.MESSAGE_SENDER_ID_DATA_NAME, "maintainer");
        in.setData(SendMessageToQueueAction.MESSAGE_XML_DATA_NAME, "<kept/>");
        in.setData(SendMessageToQueueAction.QUEUE_NAME_DATA_NAME, queue);
        // The action reads the sender id, the message XML and the queue name from the input data.
        new SendMessageToQueueAction().execute(in, data());
        // One expired message sits beside the sent one. The purge should bring the size from 2 to
        // 1, which shows that the sent message is not treated as expired.
        store(queue, System.currentTimeMillis() - 1000);
        try {
            startPurging();
            awaitSize(queue, 1);
        } finally {
            new StopMessagePurging().execute(data(), data());
        }
        // A fresh session reads back the message that survived the purge. Its commit closes the
        // read under client acknowledgement.
        session = session("sentReader");
        assertEquals("<kept/>", ((ITextMessage) reader(session, queue).read()).getText());
        session.commit();

        // a write that fails, here for want of a queue name, is an error, not Success
        IApplicationProcessData nowhere = data();
        nowhere.setData(SendMessageToQueueAction.MESSAGE_SENDER_ID_DATA_NAME, "maintainer");
        nowhere.setData(SendMessageToQueueAction.MESSAGE_XML_DATA_NAME, "<lost/>");
        assertThrows(UIProcessException.class, () -> new SendMessageToQueueAction().execute(nowhere, data()));
    }

    /**
     * A sequenced write records one receipt row per subscriber, with status 0. Recording a receipt
     * for one subscriber turns only its row to 1.
     */
    @Test
    void sequencedWriteExpectsAReceiptFromEachSubscriber() throws Exception {
        String queue = "dbReceipts";
        for (String client : new String[] {"rcptA", "rcptB"}) {
            IMessageServiceSession session = session(client);
            session.subscribeToQueue(queue);
            session.commit();
        }
        IMessageServiceSession session = session("rcptSender");
        ITextMessage message = session.createTextMessage();
        message.setText("receipted");
        message.setCorrelationId("rcpt-corr");
        // The writer is given the sending client id and the queue. The receipt rows it creates are
        // keyed by that source and by the message's correlation id.
        new LocalSequencedPersistentMessageQueueWriter(session, "rcptSender", queue).write(message);
        session.commit();
        // Map.of and the TreeMap from receipts compare equal by their entries, so the map types do
        // not matter.
        assertEquals(Map.of("rcptA", 0, "rcptB", 0), receipts("rcptSender", "rcpt-corr"));

        try (IDataAccessSession db = DataAccessContext.openSession()) {
            // The sequenced server is created directly rather than looked up through the proxy,
            // and it is called while a data-access session is open.
            new SequencedMessageStoreDBServer().recordReceipt(queue, "rcptSender", "rcpt-corr", "rcptA");
        }
        assertEquals(Map.of("rcptA", 1, "rcptB", 0), receipts("rcptSender", "rcpt-corr"));
        // rcptB still has status 0, and it can still read the message.
        session = session("rcptB");
        assertEquals("receipted", ((ITextMessage) reader(session, queue).read()).getText());
        session.commit();
    }

    @Test
    void queueInformationAnswersAndActsOnAQueue() throws Exception {
        String queue = "dbInfo";
        long before = System.currentTimeMillis();
        // There are two subscribers: infoSlow only writes, and infoFast reads and acknowledges one
        // message.
        for (String client : new String[] {"infoSlow", "infoFast"}) {
            IMessageServiceSession session = session(client);
            session.subscribeToQueue(queue);
            session.commit();
        }
        IMessageServiceSession session = session("infoSlow");
        for (String text : new String[] {"one", "two"}) {
            ITextMessage message = session.createTextMessage();
            message.setText(text);
            writer(session, queue).write(message);
        }
        session.commit();
        session = session("infoFast");
        IMessage first = reader(session, queue).read();
        // Acknowledging the first message for infoFast leaves it pending for infoSlow, so the
        // queue size stays 2.
        reader(session, queue).acknowledge(first.getMessageId());
        session.commit();

        // The same string is passed as both constructor arguments.
        LocalPersistentMessageQueueInformation info = new LocalPersistentMessageQueueInformation(queue, queue);
        assertEquals(2, info.getQueueSize());
        try (IDataAccessSession db = DataAccessContext.openSession()) {
            IMessageStoreServer<?, ?> store = (IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME);
            // Pending counts are per subscriber: infoFast has 1 left after its acknowledgement,
            // and infoSlow has both messages. The per-queue map then reports 2 for this queue.
            assertEquals(1, store.getPendingItemCount(queue, "infoFast"));
            assertEquals(2, store.getPendingItemCount(queue, "infoSlow"));
            assertEquals(2, store.getPendingItemCounts(List.of(queue)).get(queue));
        }
        assertEquals(Set.of("infoFast", "infoSlow"), Set.of(info.getSubscribers()));
        // infoSlow has acknowledged nothing and reports 0. infoFast's one acknowledgement reports
        // 1.
        assertEquals(0L, info.getLastAcknowledged("infoSlow", queue));
        assertEquals(1L, info.getLastAcknowledged("infoFast", queue));
        // The last write must fall between the test start and now.
        assertTrue(info.getLastWrite().getTime() >= before && info.getLastWrite().getTime() <= System.currentTimeMillis());
        assertEquals(DateUtils.beginningOfTime(), info.getLastRead(), "infoSlow has read nothing");
        // Asks for up to 10 message ids starting at 0. Both messages are returned, and each id
        // looks up its text.
        String[] ids = info.getMessages(0, 10);
        assertEquals(2, ids.length);
        assertEquals(Set.of("one", "two"), Set.of(info.getMessage(ids[0]), info.getMessage(ids[1])));

        // After unsubscribing, infoSlow is no longer listed and getLastAcknowledged gives -1 for
        // it. getLastRead moves from the beginning of time to a time at or after the test start.
        info.unsubscribe("infoSlow");
        assertArrayEquals(new String[] {"infoFast"}, info.getSubscribers());
        assertEquals(-1L, info.getLastAcknowledged("infoSlow", queue));
        assertTrue(info.getLastRead().getTime() >= before, "the date of the message infoFast read");
        // removeMessage takes the id as a string. Afterwards getMessage answers "Not Found" for
        // it, and the listing drops to one id.
        info.removeMessage(String.valueOf(first.getMessageId()));
        assertEquals("Not Found", info.getMessage(String.valueOf(first.getMessageId())));
        assertEquals(1, info.getMessages(0, 10).length);
    }

    /**
     * Each call gives a new, empty data object, so no values carry over between action calls.
     */
    private static IApplicationProcessData data() {
        return new ApplicationProcessData();
    }

    /**
     * An idle sleep of 1 second and a transaction size of 2 keep the purge loop fast and make it
     * delete in small batches. The action's outcome is returned for the caller to check.
     */
    private static Object startPurging() throws Exception {
        IApplicationProcessData in = data();
        in.setData("lorvemex.messageService.PurgeIdleSleepTimeSecs", 1);
        in.setData("lorvemex.messageService.PurgeTransactionSize", 2);
        return new StartMessagePurging().execute(in, data());
    }

    @SuppressWarnings("unchecked")
    private static void store(String queue, long... expiryTimes) throws Exception {
        try (IDataAccessSession db = DataAccessContext.openSession()) {
            IMessageStoreServer<?, IMessage<?>> store = (IMessageStoreServer<?, IMessage<?>>) EntityServerProxy.getServer(Message.ENTITY_QNAME);
            for (long expiryTime : expiryTimes) {
                TextMessage message = new TextMessage();
                message.setExpiryTime(expiryTime);
                store.write(queue, message);
            }
        }
    }

    /**
     * The sleep comes first, so at least one size is always read. The loop stops on a match or
     * after 15 seconds, and the assertion then reports the last size seen. For example, a purge
     * that finishes after 400 ms is seen on about the eighth poll.
     */
    private static void awaitSize(String queue, long size) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        long actual;
        do {
            Thread.sleep(50);
            try (IDataAccessSession db = DataAccessContext.openSession()) {
                actual = ((IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME)).getTotalQueueSize(queue);
            }
        } while (actual != size && System.currentTimeMillis() < deadline);
        assertEquals(size, actual);
    }

    /**
     * Reads the receipt table directly with SQL, not through the store. The TreeMap orders the
     * result by subscriber id.
     */
    private static Map<String, Integer> receipts(String source, String correlationId) throws Exception {
        Map<String, Integer> statuses = new TreeMap<>();
        try (IDataAccessSession db = DataAccessContext.openSession()) {
            PreparedStatement statement = db.getConnection().prepareStatement(
                    "SELECT Subscriber_Id, Status FROM MessageQueue_Rcpts WHERE Source = ? AND Correlation_Id = ?", false);
            statement.setString(1, source);
            statement.setString(2, correlationId);
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                statuses.put(rows.getString(1), rows.getInt(2));
            }
            statement.close();
        }
        return statuses;
    }

    /**
     * Every call opens a new connection for the client, with a null endpoint, and returns a
     * client-acknowledge session from it.
     */
    private static IMessageServiceSession session(String clientId) throws Exception {
        IMessageServiceConnection connection =
                (IMessageServiceConnection) new DatabaseMessageServiceConnectionFactory().createConnection(clientId, null);
        connection.open();
        return connection.getSession(CLIENT_ACKNOWLEDGE);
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
