/*
 * Runs the batch over 40 requests with types t0 to t39 and a settings bundle chosen per test, then
 * checks the message IDs in the output. ids takes the number before the first comma of each output
 * line. The tests cover memory thresholds given in the wrong order, bounded queues, and a shuffled
 * reading window.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Job 11: bounded queues, the memory thresholds, and the shuffled reading order. */
public class QueueOptionsTest {

    static BatchRun run(String... settings) throws Exception {
        BatchRun run = new BatchRun();
        run.settings("options", settings);
        String[] lines = new String[40];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "<TCRMService><TxRequest><TCRMTxType>t" + i + "</TCRMTxType></TxRequest></TCRMService>";
        }
        run.write("in.txt", lines);
        return run.batch("in.txt", "./out.txt", "options");
    }

    static List<Integer> ids(String out) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String line : out.split("\n")) {
            ids.add(Integer.valueOf(line.substring(0, line.indexOf(','))));
        }
        return ids;
    }

    @Test
    public void badMemoryThresholdsFailTheOpen() throws Exception {
        BatchRun run = run("suspendReadOnMemory=50", "resumeReadOnMemory=10");
        // A resume threshold below the suspend threshold is rejected when the reader opens, so no
        // record is read.
        assertTrue(run.output, run.output.contains("A problem occurred: Setting resumeReadOnMemory (10) is less than 50"));
        assertTrue(run.output, run.output.contains("Done: 0 records read"));
    }

    @Test
    public void boundedQueuesProcessEveryRecordWithoutTheMemoryCheck() throws Exception {
        // With bounded queues the reader is not wrapped by the memory check, so its settings are
        // not read.
        BatchRun run = run("queueSize=2", "suspendReadOnMemory=50", "resumeReadOnMemory=10");
        assertTrue(run.output, run.output.contains("Done: 40 records read"));
        // Forty distinct IDs show each record was written once.
        assertEquals(new TreeSet<Integer>(ids(run.read("out.txt"))).size(), 40);
    }

    @Test
    public void readingOrderIsShuffledWithinEachWindow() throws Exception {
        // With one reader and one submitter, the output keeps the order records were read in, so
        // the shuffle shows in the file.
        BatchRun run = run("randomizedWindowSize=10", "Reader.number=1", "Submitter.number=1");
        List<Integer> ids = ids(run.read("out.txt"));
        assertEquals(40, ids.size());
        List<Integer> sorted = new ArrayList<Integer>();
        for (int window = 0; window < 4; window++) {
            // Window w must hold exactly IDs 10w to 10w+9; for w = 2, the 21st to 30th IDs are 20
            // to 29 in some order.
            TreeSet<Integer> inWindow = new TreeSet<Integer>(ids.subList(window * 10, window * 10 + 10));
            assertEquals(ids.toString(), window * 10, (int) inWindow.first());
            assertEquals(ids.toString(), window * 10 + 9, (int) inWindow.last());
            assertEquals(ids.toString(), 10, inWindow.size());
            sorted.addAll(inWindow);
        }
        // If every window came out sorted, the list would equal its sorted form, so at least one
        // window must be shuffled.
        assertFalse(ids.toString(), sorted.equals(ids));
    }
}
