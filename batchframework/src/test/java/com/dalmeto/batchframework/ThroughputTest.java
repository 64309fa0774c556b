/*
 * Tests throughput measurement and adjustment. One test feeds ThroughputSamples directly and
 * checks the rates it derives. The other tests run whole batches through BatchRun and check the
 * console warnings for settings that switch adjustment off. The last test runs a load test and
 * watches for the periodic throughput report.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeto.batchframework.throughput.ThroughputSamples;

import org.junit.Test;

/** Jobs 12 and 14: throughput report and adjustment, and the load test with slow submitters. */
public class ThroughputTest {

    @Test
    public void samplesGiveRecordsAMinuteAndAverageBusySubmitters() throws Exception {
        ThroughputSamples samples = new ThroughputSamples();
        // A single sample gives no interval to divide by, so the rate is still 0.
        samples.add(100, 2);
        assertEquals(0.0f, samples.getThroughputInRecPerMinute(), 0.0f);
        Thread.sleep(600);
        // Worked numbers: 160 - 100 = 60 records over at least 600 ms, which comes to at most 6000
        // a minute. The busy submitters average to (2 + 4) / 2 = 3.
        samples.add(160, 4);
        float perMinute = samples.getThroughputInRecPerMinute();
        // 60 records in 0.6 s or a little more: at most 6000 a minute.
        assertTrue(String.valueOf(perMinute), perMinute > 1000 && perMinute <= 6000);
        assertEquals(3.0f, samples.getAverageBusySubmitters(), 0.0f);
        samples.clear();
        assertEquals(0.0f, samples.getAverageBusySubmitters(), 0.0f);
    }

    /**
     * Runs a two-record file batch (one search, one add) with the given settings added under the
     * name "throughput", and returns the finished run.
     */
    static BatchRun run(String... settings) throws Exception {
        BatchRun run = new BatchRun();
        run.settings("throughput", settings);
        run.write("in.txt", FileBatchTest.SEARCH, FileBatchTest.ADD);
        return run.batch("in.txt", "./out.txt", "throughput");
    }

    @Test
    public void adjustmentIsLeftOffForABadConfiguration() throws Exception {
        // A fourth processor, Writer2, breaks the three-processor layout that adjustment needs.
        BatchRun run = run("maximumThroughput=0", "Processors=Reader,Submitter,Writer,Writer2",
                "Writer2.number=1", "Writer2.classname=com.dalmeto.batchframework.consumers.WriterConsumer");
        assertTrue(run.output, run.output.contains("Throughput adjustment needs exactly three processors: it is off"));

        run = run("maximumThroughput=0", "throughputWindowSize=0");
        assertTrue(run.output, run.output.contains("throughputWindowSize must be 1 or more"));

        // With a window of 10, a sample time of 150 is rejected, and the case at 147 shows that 60
        // is accepted without any WARN.
        run = run("maximumThroughput=0", "throughputWindowSize=10", "throughputSampleTime=150");
        assertTrue(run.output, run.output.contains("throughputSampleTime must be 1 or more and less than 15 times"));

        run = run("maximumThroughput=0", "throughputWindowSize=10", "throughputSampleTime=60");
        assertFalse(run.output, run.output.contains("WARN"));
        assertTrue(run.output, run.output.contains("Done: 2 records read"));
    }

    @Test
    public void loadTestReportsThroughputUntilStopped() throws Exception {
        BatchRun run = new BatchRun();
        run.settings("load", "ReaderQueue=com.dalmeto.batchframework.testing.MockInputSupplier", "queueSize=10",
                "Submitter.classname=com.dalmeto.batchframework.testing.MockSubmitConsumer1SecWait",
                "Submitter.number=5", "throughputReportingPeriod=1");
        // The "q" is held back for 65 seconds, so with a 1-second report period many throughput
        // lines and many records come before the stop.
        run.stdinDelaySeconds = 65;
        run.start(BatchController.class.getName(), "q\n", 30, "none", "./out.txt", "load");

        assertTrue(run.output, run.output.matches("(?s).*Throughput: [0-9,.]+ records a minute.*"));
        assertTrue(run.output, run.output.contains("Done: "));
        // Five submitters over that time are expected to write more than 200 lines, and at least
        // one of them ends in ",OK".
        assertTrue(run.read("out.txt").split("\n").length > 200);
        assertTrue(run.read("out.txt").contains(",OK\n"));
    }
}
