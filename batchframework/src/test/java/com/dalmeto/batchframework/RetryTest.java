/*
 * Runs a batch against ScriptedServer, where each request says how many calls fail and with what
 * text, then checks which failures are retried. Retries are capped at 2; two deadlock codes, one
 * fault code and one fault string are listed. One test sends requests through the Submitter stage
 * and the other through the transaction consumer stage.
 */
package com.dalmeto.batchframework;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: retrying a request that failed with a deadlock or a listed fault. */
public class RetryTest {

    /**
     * The failure is escaped so it travels as text inside the Fail element. times is the number of
     * calls that fail before one succeeds.
     */
    static String request(String type, int times, String failure) {
        return "<TCRMService><TxRequest><TCRMTxType>" + type + "</TCRMTxType><Fail times=\"" + times + "\">"
                + failure.replace("<", "&lt;").replace(">", "&gt;") + "</Fail></TxRequest></TCRMService>";
    }

    static BatchRun run(String processors, String... requests) throws Exception {
        BatchRun run = new BatchRun();
        // deadlockRetryErrorCodes holds two codes separated by a comma and a space, and each test
        // uses one of them.
        run.settings("retry", "ServerConfiguration.context_factory=com.dalmeto.batchframework.ScriptedServer$Factory",
                processors, "Submitter.number=1", "Transx.number=1",
                "Transx.classname=com.dalmeto.batchframework.consumers.DWLTransactionConsumer",
                "deadlockMaxRetries=2", "deadlockRetryErrorCodes=SQL0911N, -911",
                "deadlockRetryErrorCodeList=Server.Busy", "deadlockRetryErrorStringList=Try again");
        run.write("in.txt", requests);
        return run.batch("in.txt", "./out.txt", "retry");
    }

    @Test
    public void parseAndExecuteRetriesDeadlocksAndListedFaults() throws Exception {
        // With 2 retries, a request that fails twice succeeds on call 3. One that fails three
        // times uses up its retries, and the third failure text is written as its answer.
        BatchRun run = run("Processors=Reader,Submitter,Writer",
                request("resolved", 2, "SQL0911N deadlock"),
                request("unresolved", 3, "SQL0911N deadlock"),
                request("faultcode", 1, "<faultcode>Server.Busy</faultcode>"),
                request("faultstring", 1, "<faultstring>Try again</faultstring>"),
                request("unlisted", 1, "<faultcode>Client</faultcode>"));

        String out = run.read("out.txt");
        assertTrue(out, out.contains("<TCRMTxType>resolved</TCRMTxType><TxResult><ResultCode>SUCCESS"));
        assertTrue(out, out.contains("</TCRMService>,SQL0911N deadlock call 3\n"));
        assertTrue(out, out.contains("<TCRMTxType>faultcode</TCRMTxType><TxResult><ResultCode>SUCCESS"));
        assertTrue(out, out.contains("<TCRMTxType>faultstring</TCRMTxType><TxResult><ResultCode>SUCCESS"));
        // The unlisted fault code is not retried, so its answer comes from call 1.
        assertTrue(out, out.contains("</TCRMService>,<faultcode>Client</faultcode> call 1\n"));
        assertTrue(run.output, run.output.contains("Deadlock of message ID 0 resolved after 2 retries"));
        assertTrue(run.output, run.output.contains("Deadlock not resolved after 2 retries of message ID 1"));
    }

    @Test
    public void transactionStageRetriesDeadlocksOnly() throws Exception {
        // The fault code retried in the other test is not retried in this stage, which retries
        // deadlocks only.
        BatchRun run = run("Processors=Reader,Transx,Writer",
                request("resolved", 2, "-911 deadlock"),
                request("unresolved", 3, "-911 deadlock"),
                request("faultcode", 1, "<faultcode>Server.Busy</faultcode>"));

        String out = run.read("out.txt");
        assertTrue(out, out.contains("<TCRMTxType>resolved</TCRMTxType><TxResult><ResultCode>SUCCESS"));
        assertTrue(out, out.contains("</TCRMService>,-911 deadlock call 3\n"));
        assertTrue(out, out.contains("</TCRMService>,<faultcode>Server.Busy</faultcode> call 1\n"));
        assertTrue(run.output, run.output.contains("Deadlock of message ID 0 resolved after 2 retries"));
    }
}
