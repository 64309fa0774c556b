/*
 * Writes each message that is invalid and not reported by isSuspected as one line to the inherited
 * print stream, then counts every message it sees. The stream, timestamp settings and counters are
 * inherited, so open() has to have set up the stream before any message arrives.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Date;

/**
 * This sub-class of SuspectWriter writes all records which have been marked
 * as invalid and are not suspected to the fail file
 */
public class FailWriter extends SuspectWriter {
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2004, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    private static final String ERROR_WRITING_TOQUEUE = "Error_Shared_WritingFile";
    private static final String OUT_FAILED_RECORDS = "Out_FailWriter_FailedRecords";

    public FailWriter() throws QueueException
    {
    }
    
    /**
     * The cast means any IMessage that is not a BatchMessage fails with a ClassCastException
     * before anything is written or counted.
     */
    public void addMessage(IMessage message) throws QueueException {
        BatchMessage msg = (BatchMessage)message;
        if (!msg.isValid() && !isSuspected(message)){
            synchronized(ps) {
                if (this.includeTimestamp)
                    ps.print(formatter.format(new Date())+", ");

                // Fields go in the order id, content, origin. FileWriterQueue writes origin before
                // content.
                ps.println(msg.getMessageID() + "," + msg.getMessageContent() + "," + msg.getMessageOrigin());
                // checkError is checked before numWritten is incremented, so a failed write throws
                // and is counted neither as written nor as processed.
                if (ps.checkError()) {
                    throw new QueueException(
                        ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                                      ERROR_WRITING_TOQUEUE));
                }
                numWritten++;
                System.out.println(
                    ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                                  OUT_FAILED_RECORDS,
                                                  new Object[] {new Integer(numWritten)}, null, false)
                );
            }
        }
        // Every message is counted here, whether it was written or skipped, and this lock is
        // separate from the stream lock above.
        synchronized(this) {
           numProcessed++;
        }
    }

}
