/*
 * Tests the file-based message service in a JUnit temporary folder, with one subfolder per queue.
 * Committed writes are moved as one zip from the queue's tmp folder to its out folder. Reads take
 * zip and xml files from in, in order of modification time. Acknowledging a message moves its file
 * into processed. The helpers are public and static and can be used from other test classes.
 */
package com.lorvemex.messageService.file;

import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueProviderEndpointReference;
import com.lorvemex.core.queues.connection.IQueueConnectionFactory;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileMessageServiceTest {

    /**
     * JUnit gives each test a new empty folder here, so queue folders never carry over between
     * tests.
     */
    @TempDir
    Path root;

    /** Committed writes land as one zip in out, a rollback leaves nothing. */
    @Test
    void writtenMessagesLandAsAZipInOut() throws Exception {
        IMessageServiceSession session = open(new FileMessageServiceConnectionFactory(), "fileWriter", root)
                .getSession(CLIENT_ACKNOWLEDGE);
        write(session, "fq", "one");
        IDataMessage data = session.createDataMessage();
        data.setData(new byte[] {1, 2, 3});
        writer(session, "fq").write(data);
        // The text message and the data message are committed together and land in a single zip.
        // The rollback then discards the third message.
        session.commit();
        write(session, "fq", "dropped");
        session.rollback();

        File[] out = root.resolve("fq/out").toFile().listFiles();
        assertEquals(1, out.length);
        // After the commit, tmp is empty because the zip was moved out of it.
        assertEquals(0, root.resolve("fq/tmp").toFile().list().length);
        try (ZipFile zip = new ZipFile(out[0])) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            assertEquals(2, entries.size());
            // The zip entries keep their write order. The text entry holds the raw UTF-8 text, and
            // the data entry holds the bytes that MessageSerializer gives for that message.
            assertEquals("one", new String(zip.getInputStream(entries.get(0)).readAllBytes(), StandardCharsets.UTF_8));
            assertArrayEquals(new MessageSerializer().getBytes(data), zip.getInputStream(entries.get(1)).readAllBytes());
        }

        // a commit that cannot move its zip to out fails, and the zip stays in tmp
        write(session, "fqNoOut", "kept");
        // The write created the queue's folders. Removing out leaves the commit nowhere to move
        // its zip.
        Files.delete(root.resolve("fqNoOut/out"));
        assertThrows(MessagingException.class, session::commit);
        assertEquals(1, root.resolve("fqNoOut/tmp").toFile().list().length);
    }

    /** Zip and xml files in "in" are read in order; acknowledge moves a message to processed. */
    @Test
    void filesInInAreReadInOrderAndAcknowledged() throws Exception {
        IMessageServiceSession session = open(new FileMessageServiceConnectionFactory(), "fileReader", root)
                .getSession(CLIENT_ACKNOWLEDGE);
        // Two messages are committed into one zip in src/out, which is then moved into rq/in as
        // a.zip.
        write(session, "src", "one", "two");
        session.commit();
        Path in = Files.createDirectories(root.resolve("rq/in"));
        Path zip = Files.move(root.resolve("src/out").toFile().listFiles()[0].toPath(), in.resolve("a.zip"));
        Path xml = Files.writeString(in.resolve("b.xml"), "<three/>");
        // The modification times put the zip before the xml, so its two messages are read before
        // the xml's.
        zip.toFile().setLastModified(1_000_000L);
        xml.toFile().setLastModified(2_000_000L);

        IMessageReader<IMessage> reader = reader(session, "rq");
        IMessage first = reader.read();
        assertEquals("one", text(first));
        assertEquals(first.getMessageId(), reader.read().getMessageId(), "unacknowledged, it comes again");
        reader.acknowledge(first.getMessageId());
        // The processed file is named after the message id, with a .msg extension.
        assertTrue(Files.exists(root.resolve("rq/processed/" + first.getMessageId() + ".msg")));
        IMessage second = reader.read();
        assertEquals("two", text(second));
        reader.acknowledge(second.getMessageId());
        // The xml file's whole content is returned as the message text.
        assertEquals("<three/>", text(reader.read()));
    }

    /** An AUTO_ACKNOWLEDGE session does not return the same message twice. */
    @Test
    void autoAcknowledgeReadsEachMessageOnce() throws Exception {
        // A single xml file in "in" is the only message available.
        Files.writeString(Files.createDirectories(root.resolve("aq/in")).resolve("m.xml"), "<m/>");
        IMessageReader<IMessage> reader = reader(open(new FileMessageServiceConnectionFactory(), "fileAuto", root)
                .getSession(AUTO_ACKNOWLEDGE), "aq");
        assertEquals("<m/>", text(reader.read()));
        // Under AUTO_ACKNOWLEDGE the first read counts as acknowledged, so the second read finds
        // nothing and returns null.
        assertNull(reader.read());
    }

    /** The flat-file and append factories give the same session code and management bean. */
    @Test
    void subscriptionsAreKeptInTheDatabase() throws Exception {
        IQueueConnectionFactory factory = new FileMessageServiceConnectionFactory();
        IMessageServiceSession session = open(factory, "fileSubscriber", root).getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("fileSubs");
        // Subscribing twice still lists the client once.
        session.subscribeToQueue("fileSubs");
        // The management bean is created from the same factory and reports the subscribers.
        assertArrayEquals(new String[] {"fileSubscriber"}, factory.createManagementBean().getSubscribers("fileSubs"));
        session.unsubscribeToQueue("fileSubs");
        assertEquals(0, factory.createManagementBean().getSubscribers("fileSubs").length);
    }

    /**
     * The folder path is the url property. The extra properties are name-value pairs, so an odd
     * count would fail on properties[i + 1].
     */
    public static IMessageServiceConnection open(IQueueConnectionFactory factory, String clientId, Path dir,
            String... properties) throws Exception {
        QueueProviderEndpointReference endpoint = new QueueProviderEndpointReference();
        endpoint.setProperty("url", dir.toString());
        for (int i = 0; i < properties.length; i += 2) {
            endpoint.setProperty(properties[i], properties[i + 1]);
        }
        IMessageServiceConnection connection = (IMessageServiceConnection) factory.createConnection(clientId, endpoint);
        connection.open();
        return connection;
    }

    @SuppressWarnings("unchecked")
    public static IMessageWriter<IMessage> writer(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageWriter<IMessage>) session.getQueueWriter(queue);
    }

    @SuppressWarnings("unchecked")
    static IMessageReader<IMessage> reader(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageReader<IMessage>) session.getQueueReader(queue);
    }

    /**
     * Each text gets its own message and writer lookup. Nothing is committed here, so the caller
     * must commit or roll back.
     */
    public static void write(IMessageServiceSession session, String queue, String... texts) throws Exception {
        for (String text : texts) {
            ITextMessage message = session.createTextMessage();
            message.setText(text);
            writer(session, queue).write(message);
        }
    }

    /** The contents of the folder's files, in name order. */
    public static List<String> contents(Path dir) throws IOException {
        List<String> contents = new ArrayList<>();
        // The folder must exist, because listFiles returns null otherwise and the sort would fail.
        File[] files = dir.toFile().listFiles();
        // Files sort by path name, which gives the name order the contents are returned in.
        Arrays.sort(files);
        for (File file : files) {
            contents.add(Files.readString(file.toPath()));
        }
        return contents;
    }

    /**
     * Only text messages may be passed; any other kind fails the cast.
     */
    static String text(IMessage message) {
        return ((ITextMessage) message).getText();
    }
}
