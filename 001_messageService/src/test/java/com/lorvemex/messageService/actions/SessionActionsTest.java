/*
 * Runs the message-service actions against database sessions as the process engine would, and
 * provides static helpers that QueueStoreActionsTest imports. All sessions come from one shared
 * DatabaseMessageServiceConnectionFactory: session opens a client-acknowledged session, subscribe
 * and write commit their own work, and run wraps a map as process data, executes the action and
 * asserts Success. Actions find their session and message under the fixed data names SESSION and
 * MESSAGE. The receipt test reads MessageQueue_Rcpts directly to watch a receipt row change
 * status.
 */
package com.lorvemex.messageService.actions;

import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.xml.XMLDeserializerUtil;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.ReceiptStatus;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.database.queues.LocalSequencedPersistentMessageQueueWriter;
import com.lorvemex.messageService.factories.EntityFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IReceipt;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.TextMessage;
import com.lorvemex.messageService.message.ZippedTextMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/** The process actions run on a database message service session, as the engine runs them. */
class SessionActionsTest {

    /**
     * One factory serves every session, and it also supplies the management bean used to list a
     * queue's subscribers.
     */
    static final DatabaseMessageServiceConnectionFactory FACTORY = new DatabaseMessageServiceConnectionFactory();

    @Test
    void createMessageMakesATextMessageOrConvertsOne() throws Exception {
        IMessageServiceSession session = session("createClient");
        // A plain string under the Object data name comes back under MESSAGE as a text message
        // with that text.
        IApplicationProcessData out = run(new CreateMessageAction(), Map.of(SESSION, session, "lorvemex.coreUI.Object", "hello"));
        assertEquals("hello", ((ITextMessage) out.getData(MESSAGE)).getText());

        TextMessage plain = new TextMessage();
        plain.setText("converted");
        // An existing TextMessage is converted into a ZippedTextMessage that keeps its text.
        out = run(new CreateMessageAction(), Map.of(SESSION, session, "lorvemex.coreUI.Object", plain));
        assertEquals("converted", assertInstanceOf(ZippedTextMessage.class, out.getData(MESSAGE)).getText());
        session.commit();
    }

    @Test
    void writeTextReachesTheQueueOnCommit() throws Exception {
        // The reader subscribes first so that the committed message is kept for it.
        subscribe("writeReader", "act.write");
        IMessageServiceSession session = session("writeClient");
        // Every input the action needs is present here, including an expiry of 5000 and a reply-to
        // queue name; the failing call below omits all but the session and the queue name.
        Map<String, Object> in = Map.of(SESSION, session, "lorvemex.coreUI.QueueName", "act.write",
                "lorvemex.messageService.CorrelationId", "corr-1", "lorvemex.coreUI.MessageText", "body",
                "lorvemex.messageService.SenderId", "sender-1", "lorvemex.coreUI.ExpiryTime", 5000,
                WriteTextToQueueAction.REPLY_TO_QUEUE_NAME_DATA_NAME, "act.replies");
        assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, new WriteTextToQueueAction().execute(data(in), new ApplicationProcessData()));
        // The write is visible to the reading session only after this commit.
        session.commit();

        IMessageServiceSession reader = session("writeReader");
        ITextMessage message = (ITextMessage) reader(reader, "act.write").read();
        assertEquals("body", message.getText());
        assertEquals("corr-1", message.getCorrelationId());
        assertEquals("sender-1", message.getSender());
        // The reply-to comes from REPLY_TO_QUEUE_NAME_DATA_NAME and not from the queue written to.
        assertEquals("act.replies", message.getReplyTo());
        reader.commit();

        // Missing inputs surface as a UIProcessException with error code MissingData rather than
        // as a failure outcome.
        UIProcessException missing = assertThrows(UIProcessException.class, () -> new WriteTextToQueueAction()
                .execute(data(Map.of(SESSION, session, "lorvemex.coreUI.QueueName", "act.write")), new ApplicationProcessData()));
        assertEquals("MissingData", missing.getErrorCode());
    }

    @Test
    void subscribeAndUnsubscribe() throws Exception {
        IMessageServiceSession session = session("subClient");
        run(new SubscribeToQueueAction(), Map.of(SESSION, session, "lorvemex.coreUI.QueueName", "act.sub"));
        // The management bean is queried only after the subscription is committed.
        session.commit();
        assertArrayEquals(new String[] {"subClient"}, FACTORY.createManagementBean().getSubscribers("act.sub"));

        // Unsubscribing takes a client id, queue id and queue name and no session; the subscriber
        // list is expected to be empty as soon as the action returns.
        run(new UnsubscribeFromQueueAction(), Map.of(UnsubscribeFromQueueAction.CLIENT_ID_DATA_NAME, "subClient",
                UnsubscribeFromQueueAction.QUEUE_ID_DATA_NAME, "act.sub", UnsubscribeFromQueueAction.QUEUE_NAME_DATA_NAME, "act.sub"));
        assertEquals(0, FACTORY.createManagementBean().getSubscribers("act.sub").length);
    }

    @Test
    void acknowledgeMovesThePointerPastTheMessage() throws Exception {
        subscribe("ackClient", "act.ack");
        write(session("ackWriter"), "act.ack", null, "first", "second");
        IMessageServiceSession session = session("ackClient");
        IMessageReader<IMessage> reader = reader(session, "act.ack");
        IMessage first = reader.read();
        // The action receives the reader and the message id as data; the commit that follows makes
        // the acknowledgement stick.
        run(new AcknowedgeMessageAction(), Map.of("lorvemex.coreUI.QueueReader", reader,
                "lorvemex.messageService.MessageId", first.getMessageId()));
        session.commit();

        // A new session for the same client resumes after "first", so its first read is "second".
        session = session("ackClient");
        assertEquals("second", ((ITextMessage) reader(session, "act.ack").read()).getText());
        session.commit();
    }

    /** The receipt reaches ProcessReceiptAction under MESSAGE_DATA. */
    @Test
    void receiptMarksTheOutstandingReceiptRow() throws Exception {
        subscribe("rcptSubscriber", "act.rcpt");
        // write sets the reply-to to the queue name plus ".replies", which gives act.rcpt.replies,
        // and records the correlation id corr-rcpt.
        write(session("rcptProducer"), "act.rcpt", "corr-rcpt", "please receipt");
        IMessageServiceSession subscriber = session("rcptSubscriber");

        IMessage original = reader(subscriber, "act.rcpt").read();
        // The receipt is built from the original message and takes over its correlation id and its
        // reply-to queue as its destination, as the next two assertions check.
        IApplicationProcessData out = run(new CreateReceiptMessageAction(), Map.of(SESSION, subscriber,
                "lorvemex.coreUI.Message", original));
        IReceipt<?> receipt = (IReceipt<?>) out.getData(MESSAGE);
        assertEquals("corr-rcpt", receipt.getCorrelationId());
        assertEquals("act.rcpt.replies", receipt.getDestination());
        // The receipt is written to its destination with the sequenced writer and committed by the
        // subscriber's session.
        new LocalSequencedPersistentMessageQueueWriter(subscriber, "rcptSubscriber", receipt.getDestination()).write(receipt);
        subscriber.commit();

        // The row recorded when the original was written is still OUTSTANDING before any receipt
        // has been processed.
        assertEquals(ReceiptStatus.OUTSTANDING.ordinal(), receiptStatus("corr-rcpt"));
        // The producer session is open while ProcessReceiptAction runs and is committed
        // afterwards. Per the note on subscribe, sessions opened together share a data access
        // session, so this commit carries the status change that the next assertion reads.
        IMessageServiceSession producer = session("rcptProducer");
        run(new ProcessReceiptAction(), Map.of(MESSAGE, receipt));
        producer.commit();
        assertEquals(ReceiptStatus.RECEIPTED.ordinal(), receiptStatus("corr-rcpt"));
    }

    /** The sessions' lookups and XML reading find the entities the project registers. */
    @Test
    void registeredEntitiesAreFoundByLookupAndXml() throws Exception {
        // Lookup by qualified entity name must give the registered ActiveSubscription class.
        assertInstanceOf(ActiveSubscription.class, com.lorvemex.core.factories.EntityFactory.getInstance()
                .getEntityByName(ActiveSubscription.ENTITY_QNAME));
        TextMessage read = (TextMessage) XMLDeserializerUtil.getInstance().createFromXML(
                "<m:textMessage xmlns:m=\"http://www.vendor.example/core\"><m:sender>xmlSender</m:sender><m:text>as xml</m:text></m:textMessage>");
        assertEquals("as xml", read.getText());
        assertEquals("xmlSender", read.getSender());
        Map<String, String> bundles = new HashMap<>();
        // The callback gathers display-name keys against bundle base names, so the
        // activeSubscription key leads to the bundle that holds its display text.
        new EntityFactory().registerEntities((name, namespace, className, displayNameKey, base) -> bundles.put(displayNameKey, base));
        assertEquals("Active Subscription", ResourceBundle.getBundle(bundles.get("activeSubscription")).getString("activeSubscription.Name"));
    }

    /**
     * Data names under which the actions read the session and read or write the message.
     */
    static final String SESSION = "lorvemex.messageService.Session";
    static final String MESSAGE = "lorvemex.messageService.Message";

    /**
     * Copies each map entry into process data. Map.of rejects null values, so an input that should
     * be absent is left out of the map rather than set to null.
     */
    static IApplicationProcessData data(Map<String, Object> items) throws Exception {
        IApplicationProcessData data = new ApplicationProcessData();
        for (Map.Entry<String, Object> item : items.entrySet()) {
            data.setData(item.getKey(), item.getValue());
        }
        return data;
    }

    /** Runs the action as the engine does; returns the output data after a Success outcome. */
    static IApplicationProcessData run(IUIAction action, Map<String, Object> in) throws Exception {
        IApplicationProcessData out = new ApplicationProcessData();
        // Any outcome other than Success fails the test, so callers that expect another outcome
        // call execute themselves.
        assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, action.execute(data(in), out));
        return out;
    }

    /**
     * Each call opens a new connection for the client id with no endpoint and returns a
     * client-acknowledged session, so a read counts only once it is acknowledged and committed.
     */
    static IMessageServiceSession session(String clientId) throws Exception {
        IMessageServiceConnection connection = FACTORY.createConnection(clientId, null);
        connection.open();
        return connection.getSession(CLIENT_ACKNOWLEDGE);
    }

    /** A committed subscription (a session opened while another is open shares its data access session). */
    static void subscribe(String clientId, String queue) throws Exception {
        IMessageServiceSession session = session(clientId);
        session.subscribeToQueue(queue);
        session.commit();
    }

    /** Writes text messages with the sequenced writer (which records expected receipts) and commits. */
    static void write(IMessageServiceSession session, String queue, String correlationId, String... texts) throws Exception {
        // Each text becomes its own message carrying the same correlation id, which may be null,
        // and the reply-to queue + ".replies".
        for (String text : texts) {
            ITextMessage message = session.createTextMessage();
            message.setText(text);
            message.setCorrelationId(correlationId);
            message.setReplyTo(queue + ".replies");
            // The sequenced writer is constructed under the client id "writer" for every message;
            // a single commit follows the loop.
            new LocalSequencedPersistentMessageQueueWriter(session, "writer", queue).write(message);
        }
        session.commit();
    }

    @SuppressWarnings("unchecked")
    static IMessageReader<IMessage> reader(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageReader<IMessage>) session.getQueueReader(queue);
    }

    /**
     * Returns the stored status as an int, which callers compare with a ReceiptStatus ordinal.
     * Only the first matching row is read; if no row matches, getInt on a result set with no
     * current row throws.
     */
    static int receiptStatus(String correlationId) throws Exception {
        try (IDataAccessSession session = DataAccessContext.openSession();
                PreparedStatement statement = ((WrappedDBConnection) session.getConnection())
                        .prepareStatement("SELECT Status FROM MessageQueue_Rcpts WHERE Correlation_Id = ?", false)) {
            statement.setString(1, correlationId);
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getInt(1);
            }
        }
    }
}
