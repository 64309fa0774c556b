/*
 * Drives whole batch runs through BatchRun and checks the two ways a batch stops early: a "q"
 * typed on the console, and a failure count above MaxExceptionsAllowed. Each test first writes its
 * settings under a name, then starts the run with that name as the last argument. The run's exit
 * code and console output are checked, and the second test also reads the output file the batch
 * wrote.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6, 7 and 14: stopping a batch from the console, and after too many failed records. */
public class StopTest {

    @Test
    public void qOnTheConsoleStopsAnEndlessBatch() throws Exception {
        BatchRun run = new BatchRun();
        run.settings("endless", "ReaderQueue=com.dalmeto.batchframework.testing.MockInputSupplier", "queueSize=10",
                "Submitter.classname=com.dalmeto.batchframework.testing.MockSubmitConsumer2To15SecWait");
        // The console sends "x" before "q", so the batch must get past a line it does not act on
        // and still stop on the "q" that follows; the mock reader never ends a run by itself.
        run.start(BatchController.class.getName(), "x\nq\n", 60, "none", "./out.txt", "endless");

        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Done: "));
    }

    @Test
    public void tooManyFailedRecordsStopTheBatch() throws Exception {
        BatchRun run = new BatchRun();
        run.settings("strict", "MaxExceptionsAllowed=1", "Submitter.number=1");
        // Laid out as one search line, two bad records and 197 adds. With MaxExceptionsAllowed=1
        // the second bad record goes over the limit, and one submitter keeps the records in input
        // order.
        String[] lines = new String[200];
        lines[0] = FileBatchTest.SEARCH;
        lines[1] = "bad 1";
        lines[2] = "bad 2";
        for (int i = 3; i < lines.length; i++) {
            lines[i] = FileBatchTest.ADD;
        }
        run.write("in.txt", lines);
        run.batch("in.txt", "./out.txt", "strict");

        assertTrue(run.output, run.output.contains("More than 1 records failed: the batch stops"));
        assertTrue(run.output, run.output.contains("A critical condition occurred"));
        String out = run.read("out.txt");
        assertTrue(out, out.contains("1,bad 1,"));
        // The second failure stops the batch before it is written, and what follows is not sent.
        assertFalse(out, out.contains("2,bad 2,"));
        // Fewer than 10 output lines shows that almost none of the 197 adds after the bad records
        // were written.
        assertTrue(out, out.split("\n").length < 10);
    }
}
