/*
 * Checks that MessageSerializer and MessageDeserializer round-trip each message kind in both wire
 * formats. MessageSet builds five messages that share header fields and serialises them.
 * checkMessages parses them back and compares every field, and firstBodyInt reads the first body
 * int to tell the formats apart. Message reads the legacy-format system property only once, so
 * that test reruns MessageSet in a separate class loader and then restores the property.
 */
package com.lorvemex.messageService.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.core.utilities.PropertyRegistry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlType;

import org.junit.jupiter.api.Test;

class MessageSerialisationTest {

    /**
     * This system property selects the compatibility format; the legacy test sets it to "0" and it
     * is otherwise left as found.
     */
    private static final String FORMAT_SETTING = "MessageService.MessageCompatibilityFormat";

    @Test
    void everyMessageKindReadsBackInTheDefaultFormat() throws IOException {
        List<byte[]> written = new MessageSet().get();
        // Index 0 is the plain text message.
        assertEquals(-1, firstBodyInt(written.get(0)), "format 1 starts with the version marker");
        checkMessages(written);
        // LONG_TEXT is 1000 characters, so the long zipped message at index 2 must serialise to
        // fewer than 250 bytes.
        assertTrue(written.get(2).length < MessageSet.LONG_TEXT.length() / 4, "long text is stored zipped");
    }

    @Test
    void legacyFormatIsWrittenWhenConfiguredAndReadsBack() throws Exception {
        List<byte[]> written;
        // The old value is kept so the finally block can put it back, or clear it if it was unset,
        // and later tests in the same JVM keep their format.
        String previous = System.getProperty(FORMAT_SETTING);
        System.setProperty(FORMAT_SETTING, "0");
        // Message reads the format once when it loads, so the legacy writer runs in its own class loader.
        try (URLClassLoader loader = new URLClassLoader(locationsOf(MessageSet.class, Message.class,
                PropertyRegistry.class, XmlType.class), ClassLoader.getPlatformClassLoader())) {
            // The loader's parent is the platform loader, so MessageSet, Message and their helpers
            // load again from their code sources, while Supplier and List still come from
            // java.base and the cast below works across loaders.
            @SuppressWarnings("unchecked")
            Supplier<List<byte[]>> legacy = (Supplier<List<byte[]>>) loader.loadClass(MessageSet.class.getName())
                    .getDeclaredConstructor().newInstance();
            // get runs in the new loader, so it serialises with Message classes that read the
            // format setting as "0".
            written = legacy.get();
        } finally {
            if (previous == null) {
                System.clearProperty(FORMAT_SETTING);
            } else {
                System.setProperty(FORMAT_SETTING, previous);
            }
        }
        assertEquals(8, firstBodyInt(written.get(0)), "format 0 starts with the message id's length");
        // Index 2 is the long zipped message, which carries retry count 3.
        assertEquals(-1, firstBodyInt(written.get(2)), "retry data lifts a message to format 1");
        checkMessages(written);
    }

    /** A zipped text message whose text was never set is written, and reads back without text. */
    @Test
    void zippedTextWithoutTextReadsBack() throws IOException {
        ZippedTextMessage empty = new ZippedTextMessage();
        empty.setDestination("QUEUE.A");
        // setText was never called, so the writer receives a zipped text message with no text, and
        // the parsed copy must still keep its destination.
        IMessage read = new MessageDeserializer().parseBytes(new MessageSerializer().getBytes(empty));
        assertNull(assertInstanceOf(ZippedTextMessage.class, read).getText());
        assertEquals("QUEUE.A", read.getDestination());
    }

    /** Writes a text, short and long zipped text, data message and receipt with MessageSerializer. */
    public static class MessageSet implements Supplier<List<byte[]>> {

        /**
         * Ten characters repeated 100 times make a highly repetitive 1000-character text that zips
         * far below the quarter-size bound checked above.
         */
        static final String LONG_TEXT = "0123456789".repeat(100);

        @Override
        public List<byte[]> get() {
            TextMessage text = new TextMessage();
            text.setText("plain text");
            ZippedTextMessage shortZipped = new ZippedTextMessage();
            shortZipped.setText("short zipped");
            ZippedTextMessage longZipped = new ZippedTextMessage();
            longZipped.setText(LONG_TEXT);
            // This is the only message with retry data, which the legacy test expects to lift it
            // to format 1.
            longZipped.setRetryCount(3);
            DataMessage data = new DataMessage();
            data.setData(new byte[] {1, 2, 3});
            Receipt receipt = new Receipt();
            receipt.setAckedMessageId(41);
            List<byte[]> written = new ArrayList<>();
            long id = 1;
            for (Message message : new Message[] {text, shortZipped, longZipped, data, receipt}) {
                // id is post-incremented here, so by the correlation line it is already one ahead:
                // message 1 gets "corr-2", message 2 gets "corr-3", and checkMessages expects
                // "corr-" + (i + 2).
                message.setMessageId(id++);
                message.setDestination("QUEUE.A");
                message.setSender("sender-1");
                message.setExpiryTime(1700000000000L);
                message.setReplyTo("QUEUE.REPLY");
                message.setCorrelationId("corr-" + id);
                try {
                    // The IOException is wrapped because Supplier.get cannot throw checked
                    // exceptions.
                    written.add(new MessageSerializer().getBytes(message));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return written;
        }
    }

    /**
     * Parses every byte array first, then checks each message's position-based id and shared
     * header fields, and finally the kind-specific body of each of the five in write order.
     */
    private static void checkMessages(List<byte[]> written) throws IOException {
        List<IMessage> read = new ArrayList<>();
        for (byte[] bytes : written) {
            read.add(new MessageDeserializer().parseBytes(bytes));
        }
        for (int i = 0; i < read.size(); i++) {
            IMessage message = read.get(i);
            // Index i holds the message that was serialised with id i + 1.
            assertEquals(i + 1, message.getMessageId());
            assertEquals("QUEUE.A", message.getDestination());
            assertEquals("sender-1", message.getSender());
            assertEquals(1700000000000L, message.getExpiryTime());
            assertEquals("QUEUE.REPLY", message.getReplyTo());
            assertEquals("corr-" + (i + 2), message.getCorrelationId());
        }
        assertEquals("plain text", assertInstanceOf(TextMessage.class, read.get(0)).getText());
        assertEquals("short zipped", assertInstanceOf(ZippedTextMessage.class, read.get(1)).getText());
        ZippedTextMessage longZipped = assertInstanceOf(ZippedTextMessage.class, read.get(2));
        assertEquals(MessageSet.LONG_TEXT, longZipped.getText());
        assertEquals(3, longZipped.getRetryCount());
        assertArrayEquals(new byte[] {1, 2, 3}, assertInstanceOf(DataMessage.class, read.get(3)).getData());
        assertEquals(41, assertInstanceOf(Receipt.class, read.get(4)).getAckedMessageId());
    }

    /** The first int of the message body, after the length prefix and the type name. */
    private static int firstBodyInt(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // The leading length prefix is read and discarded.
        in.readInt();
        // The next int is the type name's length, and skipping that many bytes leaves the stream
        // at the body.
        in.skipBytes(in.readInt());
        return in.readInt();
    }

    /**
     * Maps each class to the URL of the jar or directory it was loaded from, which gives the
     * legacy loader the code sources of MessageSet, Message, PropertyRegistry and XmlType.
     */
    private static URL[] locationsOf(Class<?>... classes) {
        URL[] urls = new URL[classes.length];
        for (int i = 0; i < classes.length; i++) {
            urls[i] = classes[i].getProtectionDomain().getCodeSource().getLocation();
        }
        return urls;
    }
}
