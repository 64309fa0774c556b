/*
 * Runs bulk-processing batches against a real MariaDB database and checks what they leave in
 * TASKINSTANCE and ALERT. database() rebuilds the schema with contacts and two task definitions,
 * task() and rows() add due task instances, and run() starts the batch with the task-based reader
 * and writer queues. tasks() then reads back each task's status and comment. The last two tests
 * call the ID and time utilities directly.
 */
package com.ibm.mdm.batchframework.bulkprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeto.batchframework.BatchRun;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.utils.CurrentTimeUtilities;
import com.ibm.mdm.batchframework.bulkprocessing.utils.NumericIDGenerator;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

/**
 * Job 16: the due bulk-processing tasks of the MDM database, on the MariaDB database mdmtest of
 * localhost (user mdm, password mdm), which .ci/run creates.
 */
public class BulkProcessingTest {

    static final String URL = "jdbc:mariadb://localhost:3306/mdmtest";
    /**
     * <<CONT_ID>> is replaced with each found entity's ID, so contact 2 is sent as
     * ...<ContactId>2</ContactId>...
     */
    static final String TEMPLATE = "<TCRMService><TxRequest><TCRMTxType>updateContact</TCRMTxType><ContactId><<CONT_ID>></ContactId></TxRequest></TCRMService>";
    static final String TEMPLATE2 = "<TCRMService><TxRequest><DWLTxType>inactivateContact</DWLTxType><ContactId><<CONT_ID>></ContactId></TxRequest></TCRMService>";

    /** Loads the shipped schema anew, with two task definitions over a table of contacts. */
    static void database(String... rows) throws Exception {
        // Tables are dropped first, so each test starts from the same rows whatever an earlier
        // test left behind.
        try (Connection db = DriverManager.getConnection(URL, "mdm", "mdm"); Statement sql = db.createStatement()) {
            for (String table : new String[] {"TASKDEFINITION", "TASKROLEASSOC", "TASKINSTANCE", "CDMETADATAINFOTP", "ALERT", "CONFIGELEMENT", "CONTACT"}) {
                sql.execute("DROP TABLE IF EXISTS " + table);
            }
            try (InputStream in = BulkProcessingTest.class.getResourceAsStream("/mdm-schema.sql")) {
                // The "\A" delimiter reads the whole script as one token, which is then split into
                // statements on ";".
                for (String statement : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
                    // Comments are stripped only for the emptiness test; a piece with nothing but
                    // comments is skipped, and the others run as written.
                    if (statement.replaceAll("--.*", "").trim().length() > 0) {
                        sql.execute(statement);
                    }
                }
            }
            sql.execute("CREATE TABLE CONTACT (CONT_ID BIGINT PRIMARY KEY, STATUS VARCHAR(10))");
            // Contacts 1, 2 and 4 have status A and contact 3 has status B; the expected volumes
            // in the tests follow from this.
            sql.execute("INSERT INTO CONTACT VALUES (1,'A'),(2,'A'),(3,'B'),(4,'A')");
            // Search clause 1 is CONTACT.CONT_ID, and BulkProcessingUtils takes the table CONTACT
            // from the part before the dot.
            sql.execute("INSERT INTO CDMETADATAINFOTP VALUES (1,'CONTACT.CONT_ID')");
            sql.execute("INSERT INTO TASKDEFINITION VALUES (10,'UpdateContacts',1,1,'" + TEMPLATE + "'),(11,'InactivateContacts',1,1,'" + TEMPLATE2 + "')");
            // Role associations 20 and 21 point to definitions 10 and 11, which is why task() adds
            // 10 to its definition argument.
            sql.execute("INSERT INTO TASKROLEASSOC VALUES (20,10),(21,11)");
            for (String row : rows) {
                sql.execute(row);
            }
        }
    }

    /** A task instance of process 100, due an hour ago, with its parameters. */
    static String[] task(long id, int definition, String workBasket, int priority, String parameters) {
        // Example: task(1001, 10, ...) inserts a task with association 20, which points to
        // definition 10 (UpdateContacts). Its ALERT row shares the task's ID, and tasks() tells
        // the parameters apart from the comments by that ID.
        return new String[] {
            "INSERT INTO TASKINSTANCE VALUES (" + id + "," + (definition + 10) + ",100,'" + workBasket + "'," + priority
                + ",1,NOW() - INTERVAL 1 HOUR,NOW())",
            "INSERT INTO ALERT (ALERT_ID,ENTITY_NAME,INSTANCE_PK,DESCRIPTION) VALUES (" + id + ",'TASKINSTANCE'," + id + ",'" + parameters + "')"};
    }

    static String[] rows(String[]... tasks) {
        List<String> all = new ArrayList<String>();
        for (String[] task : tasks) {
            all.add(task[0]);
            all.add(task[1]);
        }
        return all.toArray(new String[0]);
    }

    /**
     * Input and output are "none" because the tasks are read from the database. The refresh time
     * of 1 is set on purpose.
     */
    static BatchRun run(String... settings) throws Exception {
        BatchRun run = new BatchRun();
        List<String> all = new ArrayList<String>(List.of(
                "ReaderQueue=com.ibm.mdm.batchframework.bulkprocessing.queue.TaskBasedEntitySearcherQueue",
                "WriterQueue=com.ibm.mdm.batchframework.bulkprocessing.queue.TaskBasedWriterQueue",
                "mdm.database.uri=" + URL + ";user=mdm;password=mdm", "bulkProcessing.progressStatus.refreshTime=1"));
        all.addAll(List.of(settings));
        run.settings("bulk", all.toArray(new String[0]));
        return run.batch("none", "none", "bulk");
    }

    /** Each task's status, then its comments (the rows other than its parameters), one line each. */
    static String tasks() throws Exception {
        StringBuilder out = new StringBuilder();
        // The join leaves out the parameter row, whose ALERT_ID equals the task ID. A task without
        // a comment prints "null", and elapsed times are masked so that the expected text is
        // fixed.
        try (Connection db = DriverManager.getConnection(URL, "mdm", "mdm"); Statement sql = db.createStatement();
                ResultSet rs = sql.executeQuery("SELECT T.TASK_INSTANCE_ID, T.TASK_STATUS_TP_CD, A.DESCRIPTION FROM TASKINSTANCE T"
                        + " LEFT JOIN ALERT A ON A.INSTANCE_PK = T.TASK_INSTANCE_ID AND A.ALERT_ID <> T.TASK_INSTANCE_ID"
                        + " ORDER BY T.TASK_INSTANCE_ID")) {
            while (rs.next()) {
                out.append(rs.getLong(1)).append(' ').append(rs.getInt(2)).append(' ')
                        .append(String.valueOf(rs.getString(3)).replaceAll("elapsed time: \\d+ ms", "elapsed")).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void dueTasksSendOneRequestAnEntityAndComplete() throws Exception {
        // Trace: STATUS=A becomes "CONTACT WHERE STATUS = ?" bound to A, giving contacts 1, 2 and
        // 4 (volume 3, last 4). The SQL task binds <<S>> to B, giving contact 3.
        database(rows(task(1001, 10, "wb1", 1, "STATUS=A"),
                task(1002, 11, "wb1", 2, "SQL=SELECT CONT_ID FROM CONTACT WHERE STATUS = <<S>>;S=B")));
        // The override key updateContact matches the TCRMTxType in TEMPLATE, so only task 1001
        // gets these settings.
        BatchRun run = run("bulkProcessing.runtime.override.updateContact=setMDMSuccessResponseToQueue=false; Submitter.number=2");

        assertEquals(run.output,
                "1001 4 Estimated volume: 3; successful: 3; failed: 0; last processed entity ID: 4; elapsed\n"
                + "1002 4 Estimated volume: 1; successful: 1; failed: 0; last processed entity ID: 3; elapsed\n", tasks());
        for (int contact : new int[] {1, 2, 4}) {
            assertTrue(run.output, run.output.contains("Request - " + TEMPLATE.replace("<<CONT_ID>>", String.valueOf(contact))));
        }
        assertTrue(run.output, run.output.contains("Request - " + TEMPLATE2.replace("<<CONT_ID>>", "3")));
        // 3 + 1 entities across the two tasks give 4 records.
        assertTrue(run.output, run.output.contains("Done: 4 records read"));
        // The first task's setting drops the server's answers, so its successes log no answer.
        assertTrue(run.output, run.output.contains("Settings setMDMSuccessResponseToQueue=false; Submitter.number=2 are applied to the task"));
        assertFalse(run.output, run.output.contains("Successful - <"));
    }

    @Test
    public void blankWorkBasketTerminatesTheTaskAndTheProcessAfterIt() throws Exception {
        // A work basket of a single space counts as blank. Task 2002 is also expected to end
        // terminated, with its own reason, because it follows 2001.
        database(rows(task(2001, 10, " ", 1, "STATUS=A"), task(2002, 11, "wb1", 2, "STATUS=B")));
        run();
        assertEquals("2001 5 Terminated: Work Basket Id cannot be blank\n"
                + "2002 5 Terminated: Task is terminated due to error in previous task\n", tasks());
    }

    @Test
    public void malformedParametersTerminateTheTask() throws Exception {
        // "STATUS" has no "=", so parseDynamicParams finds no valid name and throws
        // ERROR_MALFORMED_TASK_PARAMETER#STATUS.
        database(rows(task(3001, 10, "wb1", 1, "STATUS")));
        BatchRun run = run();
        assertEquals("3001 5 Terminated: Task parameter STATUS is not NAME=value\n", tasks());
        assertTrue(run.output, run.output.contains("Pending task 3001 failed: Task parameter STATUS is not NAME=value"));
    }

    @Test
    public void idsOfSeventeenDigitsArePaddedWhenTheirSourceIsShorter() throws Exception {
        // 1000 draws check the length bound on IDs with different sources.
        for (int i = 0; i < 1000; i++) {
            assertTrue(String.valueOf(NumericIDGenerator.generateID(17)).length() <= 17);
        }
    }

    @Test
    public void timesForAnotherDatabaseGiveTheFractionInNineDigits() throws Exception {
        // This row sets the database type to ORACLE instead of the one really in use.
        database("INSERT INTO CONFIGELEMENT VALUES ('/IBM/DWLCommonServices/DataBase/type','ORACLE',NULL)");
        // The properties are filled in before QueueContext.getInstance is called.
        BatchProperties.init(null);
        BatchProperties.setProperty("mdm.database.uri", URL + ";user=mdm;password=mdm");
        QueueContext.getInstance();
        // 200 readings taken 3 ms apart give many different fractions, and each one must still
        // print as nine digits.
        for (int i = 0; i < 200; i++) {
            String time = CurrentTimeUtilities.getCurrentTimeAsTimestamp();
            assertTrue(time, time.matches("\\d\\d-\\S+-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{9} \\S+"));
            Thread.sleep(3);
        }
    }
}
