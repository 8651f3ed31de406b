/*
 * Drives the JMS process actions in the order a process would: open a connection, initialise a
 * producer, send a bytes message, initialise a consumer, read until the message arrives, then
 * close. Every step shares one IApplicationProcessData, and run merges each step's outputs into
 * it, so a later action finds what an earlier one stored, such as the connection checked at the
 * end. The broker is built inside the test on the fixed port the actions connect to, and it is
 * stopped in a finally block so the port is released even when an assertion fails.
 */
package com.lorvemex.messageService.JMS.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.MessageServiceDataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class JMSActionsTest {

    /** Runs a step as the process engine does: its outputs join the data the next steps see. */
    private static IApplicationProcessOutcome run(IUIAction action, IApplicationProcessData data) throws Exception {
        // Each step writes into a fresh output object, and that object is merged into the shared
        // data only after execute returns.
        IApplicationProcessData out = new ApplicationProcessData();
        IApplicationProcessOutcome outcome = action.execute(data, out);
        data.addAll(out);
        return outcome;
    }

    /** The six actions against a broker on the fixed tcp://localhost:61616. */
    @Test
    void sendAndReadBytes() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("jmsActionsTest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        // the code fixes the port: while another build on this machine holds it, wait for it (addConnector binds)
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            try {
                broker.addConnector("tcp://127.0.0.1:61616");
                break;
            } catch (IOException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
            }
        }
        broker.start();
        try {
            // a multi-byte character across the reader's 1024-byte chunks
            byte[] body = ("<x>" + "a".repeat(1020) + "\u00e9</x>").getBytes(StandardCharsets.UTF_8);
            IApplicationProcessData data = new ApplicationProcessData();
            // The process id doubles as the JMS client id, and the destination and body are read
            // by the producer and send steps.
            data.setData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA, "jmsActionsClient");
            data.setData(MessageServiceDataTypes.DESTINATION_DATA, "jmsActions");
            data.setData(MessageServiceDataTypes.MESSAGE_BYTES_DATA, body);
            // Order matters: the producer needs the connection opened by the previous step, and
            // the consumer is created only after the send.
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, run(new OpenJMSConnectionAction(), data));
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, run(new InitialiseJMSProducerAction(), data));
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, run(new SendJMSBytesMessageAction(), data));
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, run(new InitialiseJMSConsumerAction(), data));

            // the broker hands the message to the new consumer asynchronously: poll as a process would
            long end = System.currentTimeMillis() + 30000;
            IApplicationProcessOutcome outcome;
            // The loop retries every 20 ms for as long as the read reports NO_DATA and the 30 s
            // deadline has not passed; the last outcome is kept for the assertion below.
            while ((outcome = run(new ReadJMSMessageAction(), data)).equals(CoreUIOutcomes.NO_DATA_OUTCOME)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, outcome);
            assertEquals(new String(body), data.getData(CoreUIDataTypes.XML_DATA), "decoded as the action decodes");
            // A second read finds nothing, so the single send delivered exactly one message.
            assertEquals(CoreUIOutcomes.NO_DATA_OUTCOME, run(new ReadJMSMessageAction(), data));

            assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, run(new CloseJMSConnectionAction(), data));
            // The open action stored the connection under JMS_CONNECTION_DATA, and the close
            // action is expected to have closed that same ActiveMQConnection.
            assertTrue(((ActiveMQConnection) data.getData(MessageServiceDataTypes.JMS_CONNECTION_DATA)).isClosed());
        } finally {
            broker.stop();
            // Waiting for a full stop frees the fixed port before any later build tries to bind
            // it.
            broker.waitUntilStopped();
        }
    }
}
