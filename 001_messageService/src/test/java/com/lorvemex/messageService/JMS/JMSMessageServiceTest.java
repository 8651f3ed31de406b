/*
 * Tests the JMS-backed message service against an in-memory ActiveMQ broker, which is started once
 * before all tests and stopped after them. The open helper points a JNDI endpoint at that broker
 * and opens a connection through JMSMessageServiceConnectionFactory. Tests then take sessions from
 * the connection, write through queue writers, commit, and read back through queue readers. The
 * round-trip test relies on its call order: each batch of writes is committed before any reader is
 * opened, and a second connection later reads only the message the first session did not take.
 */
package com.lorvemex.messageService.JMS;

import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueProviderEndpointReference;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;

import javax.naming.Context;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMSMessageServiceTest {

    /**
     * Shared by both tests and by open; url is set only once the connector has been added.
     */
    private static BrokerService broker;
    private static String url;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("jmsMessageServiceTest");
        // Non-persistent, without JMX and without a shutdown hook, the broker lives only in memory
        // and only stopBroker ends it.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        // Port 0 lets the operating system choose a free port, and the URI read back from the
        // bound connector carries the port actually chosen.
        url = broker.addConnector("tcp://127.0.0.1:0").getServer().getConnectURI().toString();
        broker.start();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * A null jndiName falls back to the factory name jms/Lorvemex for connectionFactoryNames but
     * is still passed as null under jndiName; a second name such as jms/Other gives a separately
     * named factory for another connection.
     */
    private static IMessageServiceConnection open(String clientId, String jndiName) throws Exception {
        QueueProviderEndpointReference endpoint = new QueueProviderEndpointReference();
        endpoint.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        endpoint.setProperty(Context.PROVIDER_URL, url);
        endpoint.setProperty("connectionFactoryNames", jndiName == null ? "jms/Lorvemex" : jndiName);
        endpoint.setProperty("jndiName", jndiName);
        IMessageServiceConnection connection = new JMSMessageServiceConnectionFactory().createConnection(clientId, endpoint);
        connection.open();
        return connection;
    }

    @SuppressWarnings("unchecked")
    private static void writeText(IMessageServiceSession session, String queue, String text) throws Exception {
        // The message comes from the session that will write it. The unchecked cast lets it be
        // handed to a writer whose type parameter is a wildcard.
        ITextMessage<?> message = session.createTextMessage();
        message.setText(text);
        ((IMessageWriter<IMessage>) session.getQueueWriter(queue)).write(message);
    }

    /** Write a text and a data message, read them back on a new session, write twice on one connection. */
    @Test
    @SuppressWarnings("unchecked")
    void queueRoundTrip() throws Exception {
        String queue = "jmsRoundTrip";
        IMessageServiceConnection connection = open("jmsRoundTripClient", null);
        IMessageServiceSession session = (IMessageServiceSession) connection.getSession();
        writeText(session, queue, "one");
        IDataMessage data = session.createDataMessage();
        data.setData(new byte[] {1, 2, 3});
        ((IMessageWriter<IMessage>) session.getQueueWriter(queue)).write(data);
        // The first commit covers "one" and the data message and the second covers "two", so the
        // queue holds three messages in that order.
        session.commit();
        writeText(session, queue, "two");
        session.commit();

        // A new session with AUTO_ACKNOWLEDGE reads the messages back, and each readWait gives up
        // after 30000 ms.
        session = connection.getSession(AUTO_ACKNOWLEDGE);
        IMessageReader<IMessage> reader = (IMessageReader<IMessage>) session.getQueueReader(queue);
        assertEquals("one", ((ITextMessage<?>) reader.readWait(30000)).getText());
        IMessage message = reader.readWait(30000);
        assertArrayEquals(new byte[] {1, 2, 3}, ((IDataMessage) message).getData());
        // Only the data message is acknowledged explicitly before the commit that ends the reads
        // of "one" and the bytes.
        reader.acknowledge(message.getMessageId());
        session.commit();
        reader.close();

        // the reads were committed, and the closed reader holds back no message while its connection is open
        IMessageServiceConnection other = open("jmsRoundTripOther", "jms/Other");
        // A different client id and factory name give a separate consumer, which is expected to
        // find "two" as the next message.
        reader = (IMessageReader<IMessage>) other.getSession().getQueueReader(queue);
        assertEquals("two", ((ITextMessage<?>) reader.readWait(30000)).getText());
        // Both connections are closed here, while the broker itself is stopped only after all
        // tests.
        other.close();
        connection.close();
    }

    /** Subscribe then unsubscribe the same client and queue. */
    @Test
    void subscribeThenUnsubscribe() throws Exception {
        IMessageServiceConnection connection = open("jmsSubscriber", null);
        IMessageServiceSession session = connection.getSession(AUTO_ACKNOWLEDGE);
        // The test passes as long as subscribing and then unsubscribing the same client and queue
        // throw nothing.
        session.subscribeToQueue("jmsSubscribed");
        session.unsubscribeToQueue("jmsSubscribed");
        connection.close();
    }
}
