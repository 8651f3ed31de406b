/*
 * Checks each message store upgrade step on an in-memory H2 database. A table is built from the
 * mapping of the version before the step, and two rows are inserted. The step is then created by
 * class name and run. Finally the column list, the non-primary-key index names and the id:sequence
 * pairs of the rows are compared with expected strings that names builds by joining values with
 * single spaces. Each database is named after its source version, so the cases do not share a
 * table.
 */
package com.lorvemex.messageService.database.messageStore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.database.queryTranslators.H2QueryTranslator;
import com.lorvemex.core.database.schema.SchemaManager;
import com.lorvemex.core.database.upgrades.BaseCustomDBUpgrade;
import com.lorvemex.core.persistence.MappingManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Each message store upgrade, run on its own H2 database laid out at its pre-upgrade version. */
class MessageUpgradesTest {

    /**
     * The column order every step from 1.6 onwards is expected to leave, as H2 reports it by
     * ordinal position.
     */
    static final String ALL_COLUMNS = "ID TIMESTAMP QUEUE_NAME SEQUENCE_ID EXPIRY_TIME DATA CORRELATION_ID";
    static final String OLD_INDEXES = "CORRELATIONIDINDEX MESSAGEQUEUENAMEINDEX MESSAGEQUEUESEQUENCEINDEX";
    /**
     * The table name is upper case because H2 stores unquoted identifiers that way. Primary-key
     * indexes are left out, so only the named indexes are compared.
     */
    static final String INDEXES = "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES"
            + " WHERE TABLE_NAME = 'MESSAGEQUEUE' AND INDEX_TYPE_NAME <> 'PRIMARY KEY' ORDER BY INDEX_NAME";

    /**
     * Each row gives the step's class name, the source minor version, then the expected columns,
     * indexes and rows. The 1.5 to 1.6 step numbers the rows 1:1 and 2:2. In the other cases
     * COALESCE turns a null or zero sequence into 0.
     */
    @ParameterizedTest
    @CsvSource({
        "MessageUpgrade1_5To1_6, 5, ID TIMESTAMP QUEUE_NAME EXPIRY_TIME DATA SEQUENCE_ID, MESSAGEQUEUENAMEINDEX MESSAGEQUEUESEQUENCEINDEX, 1:1 2:2",
        "MessageUpgrade1_6To1_7, 6, " + ALL_COLUMNS + ", " + OLD_INDEXES + ", 1:0 2:0",
        "MessageUpgrade1_8To1_9, 8, " + ALL_COLUMNS + ", " + OLD_INDEXES + ", 1:0 2:0",
        "MessageUpgrade1_9To1_10, 9, " + ALL_COLUMNS + ", CORRELATIONIDINDEX MESSAGEQUEUENAMESEQUENCEINDEX, 1:0 2:0",
        "MessageUpgrade1_10To1_11, 10, " + ALL_COLUMNS + ", CORRELATIONIDINDEX MQNAMESEQUENCEEXPIRYTIMEINDEX, 1:0 2:0"})
    void upgradeLeavesThePostUpgradeLayout(String upgrade, String from, String columns, String indexes, String rows)
            throws Exception {
        try (Connection raw = DriverManager.getConnection("jdbc:h2:mem:messageUpgradeFrom1_" + from)) {
            WrappedDBConnection connection = new WrappedDBConnection(raw, H2QueryTranslator.getInstance());
            new SchemaManager().createTable(connection, MappingManager.readResource(
                    "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_" + from + ".xml"));
            Statement statement = raw.createStatement();
            // Id is not supplied in the insert, and the expected row strings show the two rows
            // getting ids 1 and 2.
            statement.execute("INSERT INTO MessageQueue (Timestamp, Queue_Name, Expiry_Time) VALUES (1, 'a', 2), (1, 'b', 2)");

            // The step class is looked up in this test's package by its simple name and built with
            // its no-argument constructor.
            BaseCustomDBUpgrade step = (BaseCustomDBUpgrade) Class.forName(getClass().getPackageName() + "." + upgrade)
                    .getDeclaredConstructor().newInstance();
            // The step is given null for its other two arguments, and a null result is expected.
            assertNull(step.executeUpgrade(connection, null, null));

            assertEquals(columns, names(statement, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_NAME = 'MESSAGEQUEUE' ORDER BY ORDINAL_POSITION"));
            assertEquals(indexes, names(statement, INDEXES));
            // H2's || joins each id and sequence into one id:sequence value.
            assertEquals(rows, names(statement, "SELECT Id || ':' || COALESCE(Sequence_Id, 0) FROM MessageQueue ORDER BY Id"));
        }
    }

    /** The 1.12 step drops the old name-sequence index of a 1.11 table that has it. */
    @Test
    void upgradeTo1_12DropsTheNameSequenceIndex() throws Exception {
        try (Connection raw = DriverManager.getConnection("jdbc:h2:mem:messageUpgradeFrom1_11")) {
            WrappedDBConnection connection = new WrappedDBConnection(raw, H2QueryTranslator.getInstance());
            new SchemaManager().createTable(connection, MappingManager.readResource(
                    "com/lorvemex/messageService/database/messageStore/upgradeMappings/Message_1_11.xml"));
            Statement statement = raw.createStatement();
            // IF NOT EXISTS keeps this from failing if the 1.11 mapping already created the index.
            // Either way the index is there when the step runs.
            statement.execute("CREATE INDEX IF NOT EXISTS MessageQueueNameSequenceIndex ON MessageQueue (Queue_Name, Sequence_Id)");
            assertNull(new MessageUpgrade1_11To1_12().executeUpgrade(connection, null, null));
            assertEquals("CORRELATIONIDINDEX MQNAMESEQUENCEEXPIRYTIMEINDEX", names(statement, INDEXES));
        }
    }

    /**
     * Joins the first column of each row with single spaces. A query with no rows gives an empty
     * string.
     */
    static String names(Statement statement, String sql) throws Exception {
        StringBuilder names = new StringBuilder();
        try (ResultSet rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                names.append(names.length() == 0 ? "" : " ").append(rows.getString(1));
            }
        }
        return names.toString();
    }
}
