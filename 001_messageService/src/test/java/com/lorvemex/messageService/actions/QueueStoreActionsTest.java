/*
 * Tests the actions that report on and change the database message store, reusing
 * SessionActionsTest's helpers to subscribe, write, open sessions and run actions. Most tests
 * start from queueWithOneRead, which leaves a queue holding two committed messages with its
 * subscriber acknowledged past the first. Each test then checks what one action reports or changes
 * against that known state: queue figures, list properties, stored-message lookup and removal,
 * copying a client's read position, sending XML, and registering subscriber MBeans. Each test uses
 * its own queue and client names.
 */
package com.lorvemex.messageService.actions;

import static com.lorvemex.messageService.actions.SessionActionsTest.reader;
import static com.lorvemex.messageService.actions.SessionActionsTest.run;
import static com.lorvemex.messageService.actions.SessionActionsTest.session;
import static com.lorvemex.messageService.actions.SessionActionsTest.subscribe;
import static com.lorvemex.messageService.actions.SessionActionsTest.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.listFilters.TextValueFilter;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.activeQueue.ActiveQueue;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.management.RegisterSubscriberMBeansAction;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/** The actions that inspect and change the database message store directly. */
class QueueStoreActionsTest {

    /** A queue of two messages, the first read and acknowledged by the client; returns the first's id. */
    static long queueWithOneRead(String queue, String clientId) throws Exception {
        // The subscription is committed before the writes, so both messages are kept for this
        // client.
        subscribe(clientId, queue);
        // The writes go through a separate client named clientId + "Writer", and write commits
        // both messages before returning.
        write(session(clientId + "Writer"), queue, null, "first", "second");
        IMessageServiceSession session = session(clientId);
        IMessageReader<IMessage> reader = reader(session, queue);
        // Reading "first", acknowledging its id and committing moves the client's read position
        // past it and leaves "second" unread.
        IMessage first = reader.read();
        reader.acknowledge(first.getMessageId());
        session.commit();
        return first.getMessageId();
    }

    @Test
    void createQueueObjectGivesTheQueueAndItsFigures() throws Exception {
        queueWithOneRead("act.qobj", "qobjClient");
        // The queue id and the queue name are both the physical queue name, and the client id is
        // the subscriber whose position the figures reflect.
        IApplicationProcessData out = run(new CreateQueueObjectAction(), Map.of(CreateQueueObjectAction.QUEUE_ID_DATA_NAME,
                "act.qobj", CreateQueueObjectAction.QUEUE_NAME_DATA_NAME, "act.qobj", CreateQueueObjectAction.CLIENT_ID_DATA_NAME, "qobjClient"));
        assertEquals("act.qobj", ((IMessageQueueInformation) out.getData(CreateQueueObjectAction.QUEUE_OBJECT_DATA)).getQueueName());
        Map<?, ?> map = (Map<?, ?>) out.getData(CreateQueueObjectAction.QUEUE_OBJECT_MAP_DATA);
        // assertEquals compares boxed values, so the expected types matter: TotalSize and LastId
        // are Long, while UnreadCount and SubscriberCount are Integer. Two messages were written
        // and one was acknowledged, which gives a total of 2 and 1 unread.
        assertEquals(2L, map.get("TotalSize"));
        assertEquals(1, map.get("UnreadCount"));
        assertEquals(1, map.get("SubscriberCount"));
        assertArrayEquals(new String[] {"qobjClient"}, (String[]) map.get("Subscribers"));
        // Both dates are only checked for type, because the write and read times are taken when
        // the test runs.
        assertInstanceOf(Date.class, map.get("LastWrite"));
        assertInstanceOf(Date.class, map.get("LastRead"));
        assertEquals(1L, map.get("LastId"));
        assertEquals(true, map.get("HasMessage"));
    }

    @Test
    void queueListGetsSizesCountsAndSubscribers() throws Exception {
        queueWithOneRead("act.list", "listClient");
        IApplicationProcessData in = new ApplicationProcessData();
        // The entity server listing runs while a data access session is open, and
        // try-with-resources closes that session afterwards.
        try (IDataAccessSession session = DataAccessContext.openSession()) {
            IListCriteria criteria = new ListCriteria();
            // Filtering on QueueName keeps other tests' queues out of the list, so the result
            // holds exactly one row.
            criteria.getFilters().add(new TextValueFilter("QueueName", "act.list"));
            in.setData(AddPropertiesToQueueListAction.QUEUE_LIST_DATA, EntityServerProxy.getServer(ActiveQueue.ENTITY_QNAME).listAll(criteria));
        }
        IApplicationProcessData out = new ApplicationProcessData();
        assertEquals(CoreUIOutcomes.SUCCESS_OUTCOME, new AddPropertiesToQueueListAction().execute(in, out));
        // The expected list has a single map with exactly five keys, so the action must add
        // TotalSize, UnreadCount, SubscriberCount and QueueServerName to the listed QueueName and
        // nothing more.
        assertEquals(List.of(Map.of("QueueName", "act.list", "TotalSize", 2L, "UnreadCount", 1, "SubscriberCount", 1,
                "QueueServerName", Message.ENTITY_QNAME)), out.getData(AddPropertiesToQueueListAction.QUEUE_LIST_DATA));
    }

    @Test
    void getThenRemoveAStoredMessage() throws Exception {
        // The message id returned by the helper is passed to the actions as a string.
        String id = String.valueOf(queueWithOneRead("act.get", "getClient"));
        Map<String, Object> in = Map.of(GetMessageFromQueueObjectAction.QUEUE_ID_DATA_NAME, "act.get",
                GetMessageFromQueueObjectAction.MESSAGE_ID_DATA_NAME, id);
        assertEquals("first", run(new GetMessageFromQueueObjectAction(), in).getData(GetMessageFromQueueObjectAction.QUEUE_MESSAGE_DATA));
        run(new RemoveMessageFromQueueAction(), in);
        // After the removal, the lookup still ends in Success (run asserts that) but returns the
        // text "Not Found" in place of the message body.
        assertEquals("Not Found", run(new GetMessageFromQueueObjectAction(), in).getData(GetMessageFromQueueObjectAction.QUEUE_MESSAGE_DATA));
    }

    @Test
    void copyQueuePointerGivesTheTargetTheSourcePosition() throws Exception {
        queueWithOneRead("act.copy", "copySource");
        // The source and target client ids are given as plain data names; the target has never
        // subscribed.
        Map<String, Object> in = Map.of("lorvemex.coreUI.QueueName", "act.copy", "lorvemex.coreUI.SourceClientId", "copySource",
                "lorvemex.coreUI.TargetClientId", "copyTarget");
        try (IDataAccessSession session = DataAccessContext.openSession()) { // MAKE_SESSION_IF_NO_CURRENT
            run(new CopyQueuePointerAction(), in);
            // The target's last acknowledged id is expected to equal the source's, which is 1
            // after the source acknowledged one message.
            assertEquals(1L, ((IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME)).getLastAcked("copyTarget", "act.copy"));
            // execute is called directly here because run would assert Success, while an unknown
            // source client is expected to give NOT_FOUND_OUTCOME.
            assertEquals(CoreUIOutcomes.NOT_FOUND_OUTCOME, new CopyQueuePointerAction().execute(SessionActionsTest.data(Map.of(
                    "lorvemex.coreUI.QueueName", "act.copy", "lorvemex.coreUI.SourceClientId", "nobody",
                    "lorvemex.coreUI.TargetClientId", "copyOther")), new ApplicationProcessData()));
        }
    }

    @Test
    void sendMessageStoresTheXmlWithItsSender() throws Exception {
        // Subscribing before the send makes the store keep the message for sendReader.
        subscribe("sendReader", "act.send");
        run(new SendMessageToQueueAction(), Map.of(SendMessageToQueueAction.MESSAGE_SENDER_ID_DATA_NAME, "maintainer",
                SendMessageToQueueAction.MESSAGE_XML_DATA_NAME, "<order id=\"7\"/>", SendMessageToQueueAction.QUEUE_NAME_DATA_NAME, "act.send"));
        IMessageServiceSession session = session("sendReader");
        ITextMessage message = (ITextMessage) reader(session, "act.send").read();
        assertEquals("<order id=\"7\"/>", message.getText());
        // The sender id given to the action is stored as the message's sender.
        assertEquals("maintainer", message.getSender());
        session.commit();
    }

    @Test
    void sendMessageLeavesTheCallersSessionOpen() throws Exception {
        subscribe("sendReader2", "act.send2");
        // The caller's data access session is open while the action runs, and it must still be
        // open when the action returns.
        try (IDataAccessSession caller = DataAccessContext.openSession()) {
            run(new SendMessageToQueueAction(), Map.of(SendMessageToQueueAction.MESSAGE_SENDER_ID_DATA_NAME, "maintainer",
                    SendMessageToQueueAction.MESSAGE_XML_DATA_NAME, "<order/>", SendMessageToQueueAction.QUEUE_NAME_DATA_NAME, "act.send2"));
            assertTrue(DataAccessContext.isSessionOpen());
        }
        // This read happens after the caller's session has closed, and it finds the message.
        IMessageServiceSession session = session("sendReader2");
        assertEquals("<order/>", ((ITextMessage) reader(session, "act.send2").read()).getText());
        session.commit();
    }

    @Test
    void subscriberMBeansAndTheBeanListingThem() throws Exception {
        subscribe("mbeanClient", "act.mbeans");
        MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        // The object name must match the one the subscription registered, including the quoted
        // value.
        ObjectName subscriber = new ObjectName("Lorvemex", "name", ObjectName.quote("QueueManager->Subscriber->act.mbeans->mbeanClient"));
        // unregisterMBean throws when no such bean exists, so this line also checks that subscribe
        // registered the bean; removing it makes the action below register it again.
        jmx.unregisterMBean(subscriber);
        run(new RegisterSubscriberMBeansAction(), Map.of());
        assertEquals("mbeanClient", jmx.getAttribute(subscriber, "ClientId"));
        // The listing bean returns canonical names in their unquoted form, and the one for this
        // subscriber must be among them.
        String[] listed = (String[]) jmx.getAttribute(new ObjectName("Lorvemex", "name", ObjectName.quote("QueueManager->Subscribers")), "SubscriberQueues");
        assertTrue(Arrays.asList(listed).contains("Lorvemex:QueueManager->Subscriber->act.mbeans->mbeanClient"));
    }
}
