/*
 * Runs the batch entry points with wrong arguments and checks that each one exits with status 1.
 * The first two tests also check that the entry point prints its usage line.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: usage text and exit status 1 on wrong arguments. */
public class UsageTest {

    @Test
    public void controllerWithoutArgumentsPrintsUsage() throws Exception {
        BatchRun run = new BatchRun().batch();
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("BatchController inputURL outputURL [options]"));
    }

    @Test
    public void restartWithWrongOptionPrintsUsage() throws Exception {
        // "-x" is not a restart option, so this run fails on the option even though two URLs
        // follow it.
        BatchRun run = new BatchRun().start(BatchControllerRestart.class.getName(), null, 60, "-x", "a", "b");
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("restart/restartWithErrors inputURL outputURL"));
    }

    @Test
    public void restartWithTooFewArgumentsPrintsUsage() throws Exception {
        // "-restart" followed by only one URL is too few arguments.
        BatchRun run = new BatchRun().start(BatchControllerRestart.class.getName(), null, 60, "-restart", "a");
        assertEquals(run.output, 1, run.exitCode);
    }
}
