/*
 * Drives two file-backed message services through a client-acknowledged session and checks what
 * ends up on disk under the temp root. The plain factory writes one output file per committed
 * message. The batching factory gathers the messages of one commit for each queue into a single
 * file. In both tests only committed writes reach the queue's out directory, and its tmp directory
 * is left empty.
 */
package com.lorvemex.messageService.flatfile;

import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static com.lorvemex.messageService.file.FileMessageServiceTest.contents;
import static com.lorvemex.messageService.file.FileMessageServiceTest.open;
import static com.lorvemex.messageService.file.FileMessageServiceTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvemex.messageService.IMessageServiceSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlatFileMessageServiceTest {

    @TempDir
    Path root;

    /** One file per committed message, named as the session names it, holding its text. */
    @Test
    void eachCommittedMessageBecomesOneFile() throws Exception {
        IMessageServiceSession session = open(new FlatFileMessageServiceConnectionFactory(), "flatClient", root,
                "outputExtension", "csv").getSession(CLIENT_ACKNOWLEDGE);
        // Three texts are written, but the empty middle one leaves no file, so only two contents
        // are expected below.
        write(session, "flat", "a,1", "", "b,2");
        session.commit();
        // This is written after the commit and then rolled back, so "dropped" must appear in
        // neither out nor tmp.
        write(session, "flat", "dropped");
        session.rollback();

        assertEquals(List.of("a,1", "b,2"), contents(root.resolve("flat/out")));
        for (String name : root.resolve("flat/out").toFile().list()) {
            // A name is seventeen digits, then 1 or 3, then a word and the csv extension set by
            // outputExtension; 1 and 3 are the first and third of the three writes, the two that
            // leave files.
            assertTrue(name.matches("\\d{17}_[13]_\\w+\\.csv"), name);
        }
        assertEquals(0, root.resolve("flat/tmp").toFile().list().length);
    }

    /** The messages of one commit become one file a queue, in write order, the CSV header kept once. */
    @Test
    void oneCommitBecomesOneBatchFileInWriteOrder() throws Exception {
        IMessageServiceSession session = open(new BatchingFlatFileMessageServiceConnectionFactory(), "batchClient", root,
                "csvFileHasHeader", "true").getSession(CLIENT_ACKNOWLEDGE);
        // Every written message starts with the header line "id", yet the expected file has that
        // header once, followed by 1 to 12, one per line.
        StringBuilder expected = new StringBuilder("id\n");
        for (int i = 1; i <= 12; i++) {
            write(session, "batch", "id\n" + i);
            expected.append(i).append('\n');
        }
        // A second queue in the same commit gets its own file under batchToo, with the header kept
        // and a trailing newline added.
        write(session, "batchToo", "id\nother");
        session.commit();

        assertEquals(List.of(expected.toString()), contents(root.resolve("batch/out")));
        assertEquals(0, root.resolve("batch/tmp").toFile().list().length);
        assertEquals(List.of("id\nother\n"), contents(root.resolve("batchToo/out")));
    }
}
