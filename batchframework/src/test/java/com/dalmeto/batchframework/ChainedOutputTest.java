/*
 * Runs the batch controller in separate JVMs with a chained writer queue, which splits results
 * into success, failed and suspect files plus one answer file per record under qa. Other tests
 * cover several input files in one run and the two restart programs. The chained runs name
 * ScriptedServer$Factory as the context factory in their settings bundle. The last test calls the
 * three output parsers inside this JVM to read timestamped lines back into messages.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmeto.batchframework.OutputFileParsers.FailedChainedOutputFileParser;
import com.dalmeto.batchframework.OutputFileParsers.FileWriterOutputFileParser;
import com.dalmeto.batchframework.OutputFileParsers.SuccessChainedOutputFileParser;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.interfaces.IOutputFileParser;
import com.dalmeto.batchframework.queue.BatchMessage;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs 3, 4 and 15: chained output, several inputs in one run, and restart. */
public class ChainedOutputTest {

    /**
     * Records take message IDs 0 to 3 in file order. The word before the XML names each record's
     * answer file, so GOOD1 goes to qa/p1.xml.
     */
    static final String GOOD1 = "p1 " + FileBatchTest.SEARCH;
    static final String BAD = "p2 " + FileBatchTest.BAD;
    static final String GOOD2 = "p3 " + FileBatchTest.ADD;
    /**
     * SUSPECT asks the scripted server for a FATAL answer naming error 12315, which the chained
     * writer is expected to file as suspect rather than failed.
     */
    static final String SUSPECT = "p4 " + RetryTest.request("searchOrg", 9,
            "<TCRMService><TxResponse><TxResult><ResultCode>FATAL</ResultCode><ErrorMessage>12315 multiple records found</ErrorMessage></TxResult></TxResponse></TCRMService>");

    /**
     * Writes the input lines and the "chain" bundle, makes the out folder first, then runs the
     * batch with the input, the output folder and the bundle name.
     */
    static BatchRun chained(String... lines) throws Exception {
        BatchRun run = new BatchRun();
        run.settings("chain", "WriterQueue=com.dalmeto.batchframework.queue.WriterChainedQueue",
                "ServerConfiguration.context_factory=com.dalmeto.batchframework.ScriptedServer$Factory");
        run.write("in.txt", lines);
        new File(run.dir, "out").mkdir();
        return run.batch("in.txt", "./out", "chain");
    }

    @Test
    public void recordsAreWrittenByOutcome() throws Exception {
        BatchRun run = chained(GOOD1, BAD, GOOD2, SUSPECT);

        // Success lines carry only the message ID. They are sorted because the order they are
        // written in is not checked.
        assertEquals("Message ID: 0\nMessage ID: 2\n", sorted(run.read("out/success.txt")));
        // A failed line holds the ID, the answer and the request. Each "<" of the request becomes
        // ".", so the pattern matches any character there.
        assertTrue(run.read("out/failed.txt").matches("1,<TCRMService>.*<ResultCode>FATAL</ResultCode>.*</TCRMService>," + BAD.replace("<", ".") + "\n"));
        assertTrue(run.read("out/suspect.txt").matches("3,<TCRMService>.*12315 multiple records found.*,p4 <TCRMService>.*\n"));
        assertEquals(FileBatchTest.answer("searchPerson") + "\n", run.read("out/qa/p1.xml"));
        assertEquals(FileBatchTest.answer("addPerson") + "\n", run.read("out/qa/p3.xml"));
        assertTrue(run.read("out/qa/p2.xml").contains("<ResultCode>FATAL</ResultCode>"));
        // Four answer files, one per record including the suspect one, and nothing else in qa.
        assertEquals(4, new File(run.dir, "out/qa").list().length);
    }

    /**
     * Sorts the lines so output in any order compares equal. The trailing newline is added back
     * because split drops the final empty piece.
     */
    static String sorted(String lines) {
        String[] all = lines.split("\n");
        Arrays.sort(all);
        return String.join("\n", all) + "\n";
    }

    @Test
    public void severalInputsInOneRun() throws Exception {
        BatchRun run = new BatchRun();
        // With no arguments the batch takes the input folder, the output folder and a
        // comma-separated list of input names from the batch_extension bundle.
        run.settings("batch_extension", "WriterQueue=com.dalmeto.batchframework.queue.WriterChainedQueue",
                "SIF_INPUT_PATH=in", "SIF_OUTPUT_PATH=out", "SIF_INPUT_FILE_NAMES=first.txt,second.data.txt");
        run.write("in/first.txt", GOOD1, BAD);
        run.write("in/second.data.txt", GOOD2);
        new File(run.dir, "out").mkdir();
        run.batch();

        assertEquals(run.output, 0, run.exitCode);
        // Each input gets its own output folder named after the file up to its first dot, so
        // second.data.txt goes to out/second, and IDs start again at 0 for each file.
        assertEquals("Message ID: 0\n", run.read("out/first/success.txt"));
        assertTrue(run.read("out/first/failed.txt").startsWith("1,"));
        assertEquals(FileBatchTest.answer("searchPerson") + "\n", run.read("out/first/qa/p1.xml"));
        assertEquals("Message ID: 0\n", run.read("out/second/success.txt"));
        assertEquals(FileBatchTest.answer("addPerson") + "\n", run.read("out/second/qa/p3.xml"));
    }

    @Test
    public void severalInputsAreReportedTogether() throws Exception {
        BatchRun run = new BatchRun();
        // Sixty-five records go through a single submitter, and the reporting period of 1 asks for
        // a throughput report while they run.
        run.settings("batch_extension", "WriterQueue=com.dalmeto.batchframework.queue.WriterChainedQueue",
                "SIF_INPUT_PATH=in", "SIF_OUTPUT_PATH=out", "SIF_INPUT_FILE_NAMES=first.txt,second.txt",
                "Submitter.classname=com.dalmeto.batchframework.testing.MockSubmitConsumer1SecWait",
                "Submitter.number=1", "throughputReportingPeriod=1");
        run.write("in/first.txt", GOOD1);
        String[] second = new String[64];
        // The second file is 64 copies of the same add request.
        Arrays.fill(second, GOOD2);
        run.write("in/second.txt", second);
        new File(run.dir, "out").mkdir();
        run.batch();

        // A record a second: the report a minute in counts the second file's records too.
        Matcher report = Pattern.compile("Throughput: ([0-9.]+)").matcher(run.output);
        assertTrue(run.output, report.find() && Float.parseFloat(report.group(1)) > 30);
    }

    @Test
    public void restartRunsTheRecordsMissingFromTheOutput() throws Exception {
        BatchRun run = new BatchRun();
        run.write("in.txt", GOOD1, BAD, GOOD2);
        // The plain output file has one line per record: the ID, the request and the answer.
        run.batch("in.txt", "./out.txt");
        String kept = "";
        for (String line : run.read("out.txt").split("\n")) {
            // Dropping the line of ID 2 leaves that record missing from the output, so the restart
            // should send only that record.
            if (!line.startsWith("2,")) {
                kept += line + "\n";
            }
        }
        // trim removes the last newline, and write adds one back.
        run.write("out.txt", kept.trim());
        // The output named without its folder stands in the working folder.
        run.start(BatchControllerRestart.class.getName(), null, 120, "-restart", "in.txt", "out.txt");

        // The restart lists the missing record in unprocessed.txt. The new out.txt holds only that
        // record's result, numbered 0 again.
        assertEquals(GOOD2 + "\n", run.read("unprocessed.txt"));
        assertEquals("0," + GOOD2 + "," + FileBatchTest.answer("addPerson") + "\n", run.read("out.txt"));
    }

    @Test
    public void restartWithErrorsOfChainedOutputRunsMissingAndFailedRecords() throws Exception {
        // 1002 add requests with the second one replaced by BAD, so IDs run 0 to 1001 and ID 1
        // fails.
        String[] lines = new String[1002];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "p" + i + " " + FileBatchTest.ADD;
        }
        lines[1] = BAD;
        BatchRun run = chained(lines);
        // The success file names IDs of 1000 and more without grouping, so the restart reads them.
        String success = run.read("out/success.txt");
        assertTrue(success, success.contains("Message ID: 1001\n"));
        // Removing ID 1000 makes it the missing record, and with -restartWithErrors the failed ID
        // 1 is rerun as well.
        run.write("out/success.txt", success.replace("Message ID: 1000\n", "").trim());
        run.start(BatchControllerRestart.class.getName(), null, 120, "-restartWithErrors", "in.txt", "./out", "chain");

        // The missing record comes before the failed one in unprocessed.txt, and the rerun numbers
        // its two records 0 and 1.
        assertEquals(lines[1000] + "\n" + BAD + "\n", run.read("out/unprocessed.txt"));
        assertEquals("Message ID: 0\n", run.read("out/success.txt"));
        assertTrue(run.read("out/failed.txt").startsWith("1,"));
        assertTrue(run.output, run.output.contains("Done: 2 records read"));
    }

    @Test
    public void outputParsersReadTimestampedOutputAgain() throws Exception {
        // Resets the static settings in this JVM and turns on the timestamp, so the parsers expect
        // a date prefix before each line.
        BatchProperties.init(null);
        BatchProperties.setProperty("Writer.includeTimestamp", "true");
        BatchRun run = new BatchRun();
        String date = "2026-12-18 10:00:00,000, ";
        String answer = FileBatchTest.answer("searchPerson");
        IOutputFileParser[] parsers = {new FileWriterOutputFileParser(), new SuccessChainedOutputFileParser(), new FailedChainedOutputFileParser()};
        // One line per parser in its own format: the file writer's ID, request and answer; the
        // success file's "Message ID" form; and the failed file's ID, answer and request.
        String[] lines = {date + "7," + GOOD1 + "," + answer, date + "Message ID: 7", date + "7," + answer + "," + GOOD1};
        for (int i = 0; i < parsers.length; i++) {
            String file = run.write("out" + i + ".txt", lines[i]).getPath();
            // Each file is parsed twice, and both calls must give a single message with ID 7.
            for (int call = 0; call < 2; call++) {
                List<BatchMessage> messages = parsers[i].getMessages(file);
                assertEquals(1, messages.size());
                assertEquals(7, messages.get(0).getMessageID());
            }
        }
    }
}
