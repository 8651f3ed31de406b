/*
 * Runs an embedded Apache SSHD server with SFTP on a free local port, serving a temporary
 * directory. The SFTP message service connects to it using credentials read from system
 * properties. The tests check four things: committed writes, which are zipped into one file that
 * reaches 'out' by way of 'tmp'; reads from 'in', which take files and zip entries oldest first
 * and write 'processed' files on acknowledge; refused logins and unknown host keys; and queue
 * subscriptions. The server and the properties are set up once before all tests and removed
 * afterwards. All tests share the served root, so they use different queue names.
 */
package com.lorvemex.messageService.sftp;

import static com.lorvemex.messageService.AcknowledgementMethod.AUTO_ACKNOWLEDGE;
import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.managers.QueueManager;
import com.lorvemex.core.signOn.SettingsCredentialsProvider;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.IMessageWriter;
import com.lorvemex.messageService.MessagingException;
import com.lorvemex.messageService.message.IDataMessage;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;
import com.lorvemex.messageService.message.MessageDeserializer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SFTPMessageServiceTest {

    /**
     * Static, so one directory serves the single server that all tests share.
     */
    @TempDir
    static Path root;
    /**
     * Holds two known-hosts files kept apart from the served root: "known", with the server's key,
     * and "none", which is empty.
     */
    @TempDir
    static Path knownHosts;
    static SshServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port. getPort() after start() gives the real port,
        // which is why the properties below are set only after the server starts.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only sftpUser with the password secret is accepted, so the sftpBad credentials, whose
        // password is "wrong", fail here.
        server.setPasswordAuthenticator((user, password, session) -> user.equals("sftpUser") && password.equals("secret"));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The SFTP path "/" maps to the temporary root, so the queue directory "/sftpGood" is
        // root/sftpGood on disk, where the tests inspect files.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        // Reads back the host key the server presents, so that it can be written into the
        // known-hosts line.
        PublicKey hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        Files.writeString(knownHosts.resolve("known"), "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
        // sftpStranger's host check finds no entry in this empty file, so its open is refused.
        Files.writeString(knownHosts.resolve("none"), "");
        // The three credential sets differ only in password and known-hosts file, and each has its
        // own queue directory "/" plus its id.
        for (String id : new String[] {"sftpGood", "sftpBad", "sftpStranger"}) {
            System.setProperty("credentials." + id + ".sftpHost", "127.0.0.1");
            System.setProperty("credentials." + id + ".sftpPort", String.valueOf(server.getPort()));
            System.setProperty("credentials." + id + ".sftpQueueDirectory", "/" + id);
            System.setProperty("credentials." + id + ".user", "sftpUser");
            System.setProperty("credentials." + id + ".knownHostsFile", knownHosts.resolve(id.equals("sftpStranger") ? "none" : "known").toString());
        }
        System.setProperty("credentials.sftpGood.password", "secret");
        System.setProperty("credentials.sftpBad.password", "wrong");
        System.setProperty("credentials.sftpStranger.password", "secret");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
        // Removes the credential properties so that later tests in the same JVM do not see them;
        // removing from keySet() removes the entries from the Properties object.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("credentials.sftp"));
    }

    /** The queue name holds "tmp", and eleven zipped inputs number the messages past 9. */
    @Test
    void queueRoundTrip() throws Exception {
        SFTPMessageServiceConnection connection = open("sftpGood");
        assertTrue(connection.getSFTPSession().isConnected());
        // Under CLIENT_ACKNOWLEDGE, written messages stay pending until commit, and a read message
        // comes back again until it is acknowledged.
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        IMessageWriter<IMessage> writer = writer(session, "tmpOrders");
        ITextMessage text = session.createTextMessage();
        text.setText("hello");
        writer.write(text);
        IDataMessage data = session.createDataMessage();
        data.setData(new byte[] {1, 2, 3});
        writer.write(data);
        // Both writes go into one commit, which yields a single zip file with two entries in write
        // order.
        session.commit();
        assertEquals("SFTP", writer.getQueueType());
        assertTrue(QueueManager.getInstance().testLocalQueue("tmpOrders"));

        Path queue = root.resolve("sftpGood/tmpOrders");
        List<Path> out = list(queue.resolve("out"));
        assertEquals(1, out.size());
        // After a successful commit nothing is left in 'tmp'.
        assertEquals(0, list(queue.resolve("tmp")).size());
        try (ZipFile zip = new ZipFile(out.get(0).toFile())) {
            List<? extends ZipEntry> entries = zip.stream().toList();
            // The text message is stored as plain UTF-8 text, while the data message at index 1 is
            // stored in the serialized form that MessageDeserializer parses.
            assertEquals("hello", new String(zip.getInputStream(entries.get(0)).readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = zip.getInputStream(entries.get(1)).readAllBytes();
            assertArrayEquals(new byte[] {1, 2, 3}, ((IDataMessage) new MessageDeserializer().parseBytes(bytes)).getData());
        }

        Path in = Files.createDirectories(queue.resolve("in"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in.resolve("batch.zip")))) {
            // Eleven entries, m0 to m10; together with the single file this makes twelve messages.
            for (int i = 0; i < 11; i++) {
                zip.putNextEntry(new ZipEntry("entry" + i));
                zip.write(("m" + i).getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.writeString(in.resolve("single.v1.xml"), "m11"); // only the last extension counts
        // SFTP reports whole seconds: the zip is made the older file.
        Files.setLastModifiedTime(in.resolve("batch.zip"), FileTime.fromMillis(System.currentTimeMillis() - 10000));
        IMessageReader<IMessage> reader = reader(connection.getSession(CLIENT_ACKNOWLEDGE), "tmpOrders");
        assertEquals(0L, reader.read().getMessageId(), "unacknowledged, message 0 is read again below");
        // The zip is read entry by entry before the newer single file, so the texts run m0 to m11.
        // Each acknowledge writes processed/<id>.msg; for example, the eleventh entry gives m10
        // and processed/10.msg.
        for (int i = 0; i < 12; i++) {
            IMessage message = reader.read();
            assertEquals("m" + i, ((ITextMessage) message).getText());
            reader.acknowledge(message.getMessageId());
            assertTrue(Files.exists(queue.resolve("processed/" + i + ".msg")));
        }
        // An empty queue gives null rather than an exception.
        assertNull(reader.read());

        // a commit that cannot move its file to 'out' fails
        text = session.createTextMessage();
        text.setText("kept");
        // This write creates the queue's directories, including 'out', which the next line
        // deletes.
        writer(session, "sftpNoOut").write(text);
        Files.delete(root.resolve("sftpGood/sftpNoOut/out"));
        assertThrows(MessagingException.class, session::commit);
        // The failed commit leaves its single file in 'tmp'.
        assertEquals(1, list(root.resolve("sftpGood/sftpNoOut/tmp")).size());

        connection.close();
        // After close the SFTP session reports that it is disconnected.
        assertFalse(connection.getSFTPSession().isConnected());
    }

    /** An AUTO_ACKNOWLEDGE session acknowledges each message as it reads it. */
    @Test
    void autoAcknowledgeReadsEachMessageOnce() throws Exception {
        SFTPMessageServiceConnection connection = open("sftpGood");
        Path in = Files.createDirectories(root.resolve("sftpGood/sftpAuto/in"));
        Files.writeString(in.resolve("first.xml"), "first");
        Files.writeString(in.resolve("second.xml"), "second");
        // Making first.xml ten seconds older fixes the read order despite file times in whole
        // seconds.
        Files.setLastModifiedTime(in.resolve("first.xml"), FileTime.fromMillis(System.currentTimeMillis() - 10000));
        IMessageReader<IMessage> reader = reader(connection.getSession(AUTO_ACKNOWLEDGE), "sftpAuto");
        assertEquals("first", ((ITextMessage) reader.read()).getText());
        // Reading acknowledged the first message, so this read gives the second file and not the
        // first again.
        assertEquals("second", ((ITextMessage) reader.read()).getText());
        assertNull(reader.read());
        connection.close();
    }

    /** A host whose key is not in the known hosts file is refused too. */
    @Test
    void wrongPasswordFailsToOpenAndWritesNothing() throws Exception {
        // connection("sftpStranger") runs when the method reference is built, so creating the
        // connection must not throw; only open() is expected to.
        assertThrows(MessagingException.class, connection("sftpStranger")::open);
        SFTPMessageServiceConnection connection = connection("sftpBad");
        assertThrows(MessagingException.class, connection::open);
        // A session can be obtained from a connection that failed to open, but writing through it
        // fails.
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        ITextMessage text = session.createTextMessage();
        text.setText("refused");
        assertThrows(MessagingException.class, () -> writer(session, "denied").write(text));
        // The refused login leaves no directory for sftpBad on the server.
        assertFalse(Files.exists(root.resolve("sftpBad")));
    }

    @Test
    void subscriptionsAndManagementBean() throws Exception {
        SFTPMessageServiceConnection connection = open("sftpGood");
        IMessageServiceSession session = connection.getSession(CLIENT_ACKNOWLEDGE);
        session.subscribeToQueue("sftpSubscribed");
        // The duplicate subscribe must not add a second entry, as the check below expects one
        // subscriber.
        session.subscribeToQueue("sftpSubscribed");
        assertArrayEquals(new String[] {"sftpClient"},
                new SFTPMessageServiceConnectionFactory().createManagementBean().getSubscribers("sftpSubscribed"));
        session.unsubscribeToQueue("sftpSubscribed");
        // One unsubscribe removes the subscriber entirely, despite the two subscribes.
        assertEquals(0, new SFTPMessageServiceConnectionFactory().createManagementBean().getSubscribers("sftpSubscribed").length);
        connection.close();
    }

    static SFTPMessageServiceConnection connection(String credentialsId) throws Exception {
        // The settings provider is expected to find the credentials.<id>.* system properties set
        // in startServer.
        Map<String, String> properties = Map.of("sftp.credentialsProvider", SettingsCredentialsProvider.class.getName(),
                "sftp.credentialsId", credentialsId);
        // The proxy answers getPropertyNames with the two keys and treats every other call's first
        // argument as a property name, so only getPropertyNames may be called without arguments.
        IQueueProviderEndpointReference endpoint = (IQueueProviderEndpointReference) Proxy.newProxyInstance(
                SFTPMessageServiceTest.class.getClassLoader(), new Class<?>[] {IQueueProviderEndpointReference.class},
                (proxy, method, args) -> method.getName().equals("getPropertyNames") ? properties.keySet()
                        : properties.get(args[0]));
        // "sftpClient" is the client id that the subscription test expects to see.
        return (SFTPMessageServiceConnection) new SFTPMessageServiceConnectionFactory().createConnection("sftpClient", endpoint);
    }

    static SFTPMessageServiceConnection open(String credentialsId) throws Exception {
        SFTPMessageServiceConnection connection = connection(credentialsId);
        connection.open();
        return connection;
    }

    static List<Path> list(Path dir) throws Exception {
        // Closing the stream releases the directory handle.
        try (var files = Files.list(dir)) {
            return files.toList();
        }
    }

    @SuppressWarnings("unchecked")
    static IMessageWriter<IMessage> writer(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageWriter<IMessage>) session.getQueueWriter(queue);
    }

    @SuppressWarnings("unchecked")
    static IMessageReader<IMessage> reader(IMessageServiceSession session, String queue) throws Exception {
        return (IMessageReader<IMessage>) session.getQueueReader(queue);
    }
}
