/*
 * Checks the two ActiveQueues schema upgrades against a private in-memory H2 database. The test
 * builds and fills the MessageQueue and MessageQueue_Ptr tables from their mappings, then creates
 * ActiveQueues from the 1.2 mapping. It runs the initial upgrade's post-upgrade step to seed that
 * table, then runs the 1.2 to 1.3 upgrade. The rows helper flattens each query result to one
 * string, so whole tables and index listings compare with a single assertEquals.
 */
package com.lorvemex.messageService.activeQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.database.queryTranslators.H2QueryTranslator;
import com.lorvemex.core.database.schema.SchemaManager;
import com.lorvemex.core.persistence.MappingManager;
import com.lorvemex.core.persistence.mapping.IEntityMapping;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The ActiveQueues upgrades on an H2 database of their own. */
class ActiveQueueUpgradesTest {

    @Test
    void initialUpgradeSeedsEveryQueueThenTheIndexStepKeepsTheLayout() throws Exception {
        // The named in-memory database lives only as long as this connection, so the try block
        // bounds every table the test makes.
        try (Connection raw = DriverManager.getConnection("jdbc:h2:mem:activeQueueUpgrade")) {
            WrappedDBConnection connection = new WrappedDBConnection(raw, H2QueryTranslator.getInstance());
            SchemaManager schema = new SchemaManager();
            schema.createTable(connection, MappingManager.readResource("com/lorvemex/messageService/mappings/MessageQueue.xml"));
            schema.createTable(connection, MappingManager.readResource("com/lorvemex/messageService/mappings/MessageQueue_Ptr.xml"));
            Statement statement = raw.createStatement();
            // Three messages, two for q1 and one for q2, plus pointer rows for both queues, give
            // the post-upgrade step data to seed from.
            statement.execute("INSERT INTO MessageQueue (Timestamp, Queue_Name, Expiry_Time) VALUES (1, 'q1', 2), (1, 'q1', 2), (1, 'q2', 2)");
            statement.execute("INSERT INTO MessageQueue_Ptr VALUES ('q1', 'c1', 0), ('q1', 'c2', 0), ('q2', 'c1', 0)");

            // The runner builds the table from the new mapping, then runs the post-upgrade step.
            IEntityMapping mapping = MappingManager.readResource("com/lorvemex/messageService/activeQueue/upgradeMappings/ActiveQueue_1_2.xml");
            schema.createTable(connection, mapping);
            new ActiveQueueInitialUpgrade().executePostUpgrade(connection, mapping);
            // Both queues expect a Next_Message_Id of 4 even though q1 has two messages and q2 has
            // one, and the last column only checks that each row got a non-empty ID.
            String seeded = "q1 4 " + ActiveQueue.ENTITY_QNAME + " TRUE, q2 4 " + ActiveQueue.ENTITY_QNAME + " TRUE";
            String query = "SELECT Queue_Name, Next_Message_Id, Entity_Name, LENGTH(ID) > 0 FROM ActiveQueues ORDER BY Queue_Name";
            assertEquals(seeded, rows(statement, query));

            // The step gets null for both of its other arguments and must return null; the
            // repeated query then shows it left the seeded rows as they were.
            assertNull(new ActiveQueueUpgrade1_2To1_3().executeUpgrade(connection, null, null));
            assertEquals(seeded, rows(statement, query));
            // Listing the index columns that are not part of the primary key, by ordinal position,
            // shows ACTIVEQUEUESKEYIDX covers QUEUE_NAME then NEXT_MESSAGE_ID, in H2's upper-case
            // names.
            assertEquals("ACTIVEQUEUESKEYIDX QUEUE_NAME, ACTIVEQUEUESKEYIDX NEXT_MESSAGE_ID", rows(statement, "SELECT I.INDEX_NAME, C.COLUMN_NAME"
                    + " FROM INFORMATION_SCHEMA.INDEXES I JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C ON C.INDEX_NAME = I.INDEX_NAME"
                    + " WHERE I.TABLE_NAME = 'ACTIVEQUEUES' AND I.INDEX_TYPE_NAME <> 'PRIMARY KEY' ORDER BY C.ORDINAL_POSITION"));
        }
    }

    /**
     * Renders each row as its columns joined by spaces and joins the rows with commas, e.g. rows
     * (q1, 4) and (q2, 4) give "q1 4, q2 4"; an empty result gives an empty string.
     */
    static String rows(Statement statement, String sql) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ResultSet rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                text.append(text.length() == 0 ? "" : ", ").append(rows.getString(1));
                for (int i = 2; i <= rows.getMetaData().getColumnCount(); i++) {
                    text.append(' ').append(rows.getString(i));
                }
            }
        }
        return text.toString();
    }
}
