/*
 * Checks the overdue-subscriber alert from start to finish over database queues. Static helpers
 * subscribe clients, write messages and read them, each in its own committed session, to leave one
 * subscriber behind. CheckMasterPosTransactionsQueueAction then finds the overdue subscribers of
 * the named queue for the device's clients, and CreateOverdueQueuesMessageAction turns that output
 * into the alert text.
 */
package com.lorvemex.messageService.queues.actions;

import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.database.DatabaseMessageServiceConnectionFactory;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;

import org.junit.jupiter.api.Test;

class CheckQueuesActionTest {

    /**
     * P1-A stopped with a message pending, P1-B read everything, P1 never subscribed. A message of
     * another queue, written first, gives the store's ids a lead over this queue's sequence numbers.
     */
    @Test
    void overdueSubscribersBecomeTheAlertText() throws Exception {
        write("check.other", "elsewhere");
        subscribe("P1-A", "check.pos");
        subscribe("P1-B", "check.pos");
        write("check.pos", "sale 1", "sale 2");
        // P1-A reads one of the two messages, leaving "sale 2" pending; P1-B reads both.
        read("P1-A", "check.pos", 1);
        read("P1-B", "check.pos", 2);

        IApplicationProcessData in = new ApplicationProcessData();
        // Device P1 with clients A and B gives the subscriber names P1-A and P1-B, as the expected
        // alert text shows.
        in.setData("lorvemex.coreUI.DeviceId", "P1");
        in.setData(CheckMasterPosTransactionsQueueAction.MASTER_POS_TRANSACTIONS_QUEUE_NAME_DATA, "check.pos");
        in.setData(CheckMasterPosTransactionsQueueAction.MASTER_POS_TRANSACTIONS_CLIENTS_DATA, "A,B");
        in.setData(CheckQueuesAction.OVERDUE_TIME_DATA, 0); // minutes: every written message counts as overdue
        IApplicationProcessData out = new ApplicationProcessData();
        try (IDataAccessSession session = DataAccessContext.openSession()) { // the engine's data session
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, new CheckMasterPosTransactionsQueueAction().execute(in, out));
        }

        IApplicationProcessData text = new ApplicationProcessData();
        // The check's output data is passed straight in as the message action's input.
        assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, new CreateOverdueQueuesMessageAction().execute(out, text));
        // Only P1-A is listed: P1-B has nothing left to read, and P1 has no subscription.
        assertEquals("Transactions have stopped being processed by the following subscribers:\n"
                + "Subscriber: P1-A; Queue: check.pos\n", text.getData(CreateOverdueQueuesMessageAction.FORMATTED_MESSAGE_DATA));
    }

    /**
     * Each call opens a new database connection under the given client id and returns an
     * auto-acknowledging session.
     */
    static IMessageServiceSession session(String clientId) throws Exception {
        IMessageServiceConnection connection = new DatabaseMessageServiceConnectionFactory().createConnection(clientId, null);
        connection.open();
        return connection.getSession(AUTO_ACKNOWLEDGE);
    }

    /**
     * The subscription is committed on its own, so it is in place before the later writes.
     */
    static void subscribe(String clientId, String queue) throws Exception {
        IMessageServiceSession session = session(clientId);
        session.subscribeToQueue(queue);
        session.commit();
    }

    @SuppressWarnings("unchecked")
    static void write(String queue, String... texts) throws Exception {
        IMessageServiceSession session = session("checkWriter");
        for (String text : texts) {
            ITextMessage message = session.createTextMessage();
            message.setText(text);
            ((IMessageWriter<IMessage>) session.getQueueWriter(queue)).write(message);
        }
        session.commit();
    }

    /**
     * Reads count messages in order and commits, so any rest stay pending for that client; the
     * messages read are not checked.
     */
    static void read(String clientId, String queue, int count) throws Exception {
        IMessageServiceSession session = session(clientId);
        for (int i = 0; i < count; i++) {
            session.getQueueReader(queue).read();
        }
        session.commit();
    }
}
