/*
 * A child JVM runs main, which runs a batch on one thread. After a second main applies setting
 * overrides; a second later it counts the submitter threads and prints the count, then asks the
 * batch to stop. The tests check that count and the order of IDs in the output file. The bundle
 * names a mock reader instead of a file, and "none" is passed where the input would go.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Job 13: changing settings while a batch runs. */
public class OverrideTest {

    /**
     * A program that runs an endless batch (args: batch_ext, output, overrides...), overrides the
     * settings while it runs, prints the submitter threads left, and stops the batch.
     */
    public static void main(String[] args) throws Exception {
        final String[] batch = args;
        Thread run = new Thread() {
            public void run() {
                BatchController.getController().runBatch("none", batch[1], batch[0], null, null);
            }
        };
        run.start();
        // The sleeps give the batch a second to start before the override, and the thread count a
        // second to settle before counting.
        Thread.sleep(1000);
        BatchController.getController().overrideConfiguration(Arrays.asList(args).subList(2, args.length));
        Thread.sleep(1000);
        int submitters = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Submitter threads are recognised by their name prefix.
            if (t.isAlive() && t.getName().startsWith("Processor Submitter #")) {
                submitters++;
            }
        }
        System.out.println("Submitter threads: " + submitters);
        BatchController.getController().requestShutdown();
        // Waits for the batch thread to return after the shutdown request so the child JVM can
        // end.
        run.join();
    }

    static BatchRun run(String... overrides) throws Exception {
        BatchRun run = new BatchRun();
        // The run starts with four submitters, a shuffle window of 50 and queues bounded at 10.
        run.settings("override", "ReaderQueue=com.dalmeto.batchframework.testing.MockInputSupplier", "queueSize=10",
                "Submitter.classname=com.dalmeto.batchframework.consumers.ProxyConsumer", "Reader.number=1",
                "Submitter.number=4", "randomizedWindowSize=50");
        String[] args = new String[overrides.length + 2];
        args[0] = "override";
        args[1] = "./out.txt";
        System.arraycopy(overrides, 0, args, 2, overrides.length);
        // The child runs this class's main with the bundle name, the output path and the
        // overrides, and has 60 seconds to finish.
        return run.start(OverrideTest.class.getName(), null, 60, args);
    }

    @Test
    public void consumerCountChangesWhileTheBatchRuns() throws Exception {
        // Going from 4 submitters to 2 must leave exactly two submitter threads alive.
        BatchRun run = run("Submitter.number=2");
        assertTrue(run.output, run.output.contains("Submitter threads: 2"));
    }

    @Test
    public void randomizedWindowChangesWhileTheBatchRuns() throws Exception {
        BatchRun run = run("Submitter.number=1", "randomizedWindowSize=1");
        List<Integer> ids = QueueOptionsTest.ids(run.read("out.txt"));
        // Shuffled in windows of 50 at first, in order once the window is 1.
        List<Integer> first = ids.subList(0, 50);
        // A window already in order would equal its sorted form, so the first 50 IDs must differ
        // from theirs.
        assertTrue(first.toString(), !first.equals(new ArrayList<Integer>(new TreeSet<Integer>(first))));
        // The last 200 IDs, read after the window became 1, must each be one more than the one
        // before.
        List<Integer> last = ids.subList(ids.size() - 200, ids.size());
        for (int i = 1; i < last.size(); i++) {
            assertEquals(last.toString(), last.get(i - 1) + 1, (int) last.get(i));
        }
    }
}
