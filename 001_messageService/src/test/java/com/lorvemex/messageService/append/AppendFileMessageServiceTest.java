/*
 * Checks that the append-file message service writes each committed message's text into one file
 * per day under the queue's out folder. It uses the file service test's open and write helpers
 * with a fresh temporary root.
 */
package com.lorvemex.messageService.append;

import static com.lorvemex.messageService.AcknowledgementMethod.CLIENT_ACKNOWLEDGE;
import static com.lorvemex.messageService.file.FileMessageServiceTest.open;
import static com.lorvemex.messageService.file.FileMessageServiceTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.messageService.IMessageServiceSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppendFileMessageServiceTest {

    @TempDir
    Path root;

    /** Commits append to the day's file; a later rollback keeps what earlier commits wrote. */
    @Test
    void committedMessagesAreAppendedAndARollbackKeepsThem() throws Exception {
        IMessageServiceSession session = open(new AppendFileMessageServiceConnectionFactory(), "appendClient", root)
                .getSession(CLIENT_ACKNOWLEDGE);
        write(session, "app", "a;", "b;");
        session.commit();
        write(session, "app", "c;");
        session.commit();
        write(session, "app", "lost;");
        session.rollback();

        // The file name is today's date as DateUtils formats it; the texts are joined with nothing
        // between them, so the semicolons written into each message are the only separators.
        Path day = root.resolve("app/out/" + DateUtils.formatYYYYMMDD(DateUtils.getNow()) + ".txt");
        assertEquals("a;b;c;", Files.readString(day));
    }
}
