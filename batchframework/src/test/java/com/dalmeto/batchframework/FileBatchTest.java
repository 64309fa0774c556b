/*
 * Runs the batch controller in a separate JVM per test over small input files. Each test checks
 * the output file, where a line holds the message ID, the request and the answer, and the run's
 * console text. The tests vary the reader queue, whether success answers are kept, a two-stage
 * parse and execute pipeline, and a proxy consumer. The last test drives FileReaderQueue inside
 * this JVM to check that it can be opened again after a failed read. The requests and answer() are
 * shared with the other batch tests.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.queue.FileReaderQueue;

import org.junit.Test;

/** Jobs 1, 2, 9 and 10: file batches against the stand-in MDM server. */
public class FileBatchTest {

    static final String SEARCH = "<TCRMService><TxRequest><TCRMTxType>searchPerson</TCRMTxType></TxRequest></TCRMService>";
    static final String ADD = "<TCRMService><TxRequest><TCRMTxType>addPerson</TCRMTxType></TxRequest></TCRMService>";
    /**
     * BAD has no transaction type, and the tests expect a FATAL answer for it.
     */
    static final String BAD = "<TCRMService><TxRequest></TxRequest></TCRMService>";

    static String answer(String type) {
        return "<TCRMService><TxResponse><TCRMTxType>" + type
                + "</TCRMTxType><TxResult><ResultCode>SUCCESS</ResultCode></TxResult></TxResponse></TCRMService>";
    }

    @Test
    public void linesAreSentAndAnswersWritten() throws Exception {
        BatchRun run = new BatchRun();
        run.write("in.txt", SEARCH, BAD, ADD);
        run.batch("in.txt", "./out.txt");

        // The console text is the failure message, so a broken run shows its log.
        assertEquals(run.output, 0, run.exitCode);
        String out = run.read("out.txt");
        // contains is used rather than equality, so the order lines are written in does not
        // matter.
        assertTrue(out, out.contains("0," + SEARCH + "," + answer("searchPerson") + "\n"));
        // Only the start of the failed answer is fixed.
        assertTrue(out, out.contains("1," + BAD + ",<TCRMService><TxResponse><TxResult><ResultCode>FATAL</ResultCode>"));
        assertTrue(out, out.contains("2," + ADD + "," + answer("addPerson") + "\n"));
        assertTrue(run.output, run.output.contains("Beginning batch of in.txt"));
        assertTrue(run.output, run.output.contains("Records written: 3"));
        assertTrue(run.output, run.output.contains("Done: 3 records read"));
    }

    @Test
    public void xmlRequestsSpanningLinesAreSplitByTheirTag() throws Exception {
        BatchRun run = new BatchRun();
        // This bundle names another reader queue. The expected output keeps each request's line
        // breaks up to its closing tag, and the XML declaration forms no record.
        run.settings("xml", "ReaderQueue=com.ibm.mdm.batchframework.queue.XFileReaderQueue");
        run.write("in.xml", "<?xml version=\"1.0\"?>",
                "<TCRMService xmlns=\"\">", "  <TxRequest>", "    <TCRMTxType>searchPerson</TCRMTxType>", "  </TxRequest>", "</TCRMService>",
                "<TCRMService xmlns=\"\">", "  <TxRequest>", "    <TCRMTxType>addPerson</TCRMTxType>", "  </TxRequest>", "</TCRMService>");
        run.batch("in.xml", "./out.txt", "xml");

        String out = run.read("out.txt");
        assertTrue(out, out.contains("    <TCRMTxType>searchPerson</TCRMTxType>\n  </TxRequest>\n</TCRMService>," + answer("searchPerson")));
        assertTrue(out, out.contains("    <TCRMTxType>addPerson</TCRMTxType>\n  </TxRequest>\n</TCRMService>," + answer("addPerson")));
        assertTrue(run.output, run.output.contains("Done: 2 records read"));
    }

    @Test
    public void successAnswerIsDroppedWhenNotWanted() throws Exception {
        BatchRun run = new BatchRun();
        // With this setting off, the success answer is written as the text null, while failures
        // keep their answer.
        run.settings("drop", "setMDMSuccessResponseToQueue=false");
        run.write("in.txt", SEARCH, BAD);
        run.batch("in.txt", "./out.txt", "drop");

        String out = run.read("out.txt");
        assertTrue(out, out.contains("0," + SEARCH + ",null\n"));
        assertTrue(out, out.contains("1," + BAD + ",<TCRMService><TxResponse><TxResult><ResultCode>FATAL</ResultCode>"));
    }

    @Test
    public void parseThenExecuteInTwoStages() throws Exception {
        BatchRun run = new BatchRun();
        // Two stages run between the reader and the writer: two parser threads, then two threads
        // of the transaction consumer.
        run.settings("stages", "Processors=Reader,Parser,Transx,Writer",
                "Parser.number=2", "Parser.classname=com.dalmeto.batchframework.consumers.ParserConsumer",
                "Transx.number=2", "Transx.classname=com.dalmeto.batchframework.consumers.DWLTransactionConsumer");
        run.write("in.txt", SEARCH, BAD, ADD);
        run.batch("in.txt", "./out.txt", "stages");

        String out = run.read("out.txt");
        // Only the execute stage marks a record completed, and only completed records and
        // failed ones are written.
        assertTrue(out, out.contains("0," + SEARCH + "," + answer("searchPerson") + "\n"));
        assertTrue(out, out.contains("2," + ADD + "," + answer("addPerson") + "\n"));
        assertTrue(out, out.contains("1," + BAD + ",<TCRMService><TxResponse><TxResult><ResultCode>FATAL</ResultCode>"));
        // The parser stage is expected to log message 1, the bad request.
        assertTrue(run.output, run.output.contains("in ParserConsumer, message ID 1"));
    }

    @Test
    public void proxyOnlyMarksRecordsDone() throws Exception {
        BatchRun run = new BatchRun();
        // The proxy consumer sends nothing, so each line repeats the request where the answer
        // would be and no ResultCode appears.
        run.settings("proxy", "Submitter.classname=com.dalmeto.batchframework.consumers.ProxyConsumer");
        run.write("in.txt", SEARCH, BAD);
        run.batch("in.txt", "./out.txt", "proxy");

        String out = run.read("out.txt");
        assertTrue(out, out.contains("0," + SEARCH + "," + SEARCH + "\n"));
        assertTrue(out, out.contains("1," + BAD + "," + BAD + "\n"));
        assertFalse(out, out.contains("ResultCode"));
    }

    @Test
    public void readerReopenedAfterAReadErrorReadsTheNewFile() throws Exception {
        BatchProperties.init(null);
        FileReaderQueue queue = new FileReaderQueue();
        // The path exists, but reading it from offset 0 fails, so the first remove raises a
        // QueueException.
        queue.open("/proc/self/mem");
        try {
            queue.remove();
            fail("reading /proc/self/mem from its start gave no error");
        } catch (QueueException expected) {
        }
        // Opening a new file on the same queue must make its first line the next message.
        queue.open(new BatchRun().write("in.txt", SEARCH).getPath());
        assertFalse(queue.isEmpty());
        assertEquals(SEARCH, queue.remove().getMessageContent());
    }
}
