/*
 * Appends one line per completed and valid message to the print stream inherited from
 * FileWriterChainedQueue, optionally prefixed with a timestamp, and prints progress to standard
 * output. Writes, the written count and the timing state are serialized on the stream's lock. The
 * processed count is bumped for every message, including skipped ones, and is serialized on the
 * instance instead.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Date;

/**
 * Writes only successful records and counts the results
 */
public class SuccessWriter extends FileWriterChainedQueue {
    public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +

    "(c) Copyright Example Corp. 2004, 2011\n" +

            "US Government Users Restricted Rights - Use, duplication or " +

    		"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";


    private static final String OUT_SUCCESS = "Out_SuccessWriter_Success";
    private static final String EXCEPTION_WRITE_QUEUE = "Exception_Shared_WriteRecord";
    private static final String OUT_WRITTEN_RECORDS = "Out_SuccessWriter_WrittenRecords";
    /**
     * Holds the time of this writer's last thousand-record progress line.
     */
    private long middleTime = 0;
    public SuccessWriter() throws QueueException {
        super();
    }

    /**
     * Add a message to the end of the queue
     *
     * @param message The message to be added.
     */
    public void addMessage(IMessage message) throws QueueException {
        BatchMessage msg = (BatchMessage)message;
        // Taken before the write, so the first thousand-mark line reports only this one call's
        // duration.
        long beginTime = System.currentTimeMillis();
        if ((msg.isCompleted()) && (msg.isValid())) {
            // write the message id
            synchronized (ps) {
                if (includeTimestamp)
                    ps.print(formatter.format(new Date()) + ", ");
                ps.println(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", OUT_SUCCESS, new Object[]{msg.getMessageID()}, null, false));
                // PrintStream swallows I/O errors, so checkError is the only way to see a failed
                // write. On failure the exception leaves before either counter is incremented.
                if (ps.checkError())
                    throw new QueueException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_WRITE_QUEUE));
                boolean printOutFlag = false;
                numWritten++;
                // Progress is shown for each of the first 1000 records and then only at exact
                // multiples of 1000. For 1500, m is 1 and 1500 != 1000, so nothing is printed.
                if(numWritten<=1000){
                    printOutFlag = true;  
                }else{
                    int m = numWritten / 1000;
                     if (numWritten == (m * 1000)) {
                        printOutFlag = true;
                     }
                }
                if (printOutFlag)  {
                    if(numWritten < 1000){
                        System.out.println(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                            OUT_WRITTEN_RECORDS, new Object[]{new Integer(numWritten)}, null, false));
                    }else{
                        // From the 1000 mark on, the timing is the gap since the previous mark's
                        // endTime. At the first mark middleTime is still 0, so this call's
                        // beginTime is used instead. Example: marks at t=5000 and t=8000 print
                        // 3000 for record 2000.
                        long endTime = System.currentTimeMillis();
                        if(middleTime ==0){
                           System.out.println(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                OUT_WRITTEN_RECORDS, new Object[]{new Integer(numWritten)}, null, false) + " : processing 1000 records takes "+ (endTime - beginTime) +" in milliseconds ");
                            
                        }else{
                          System.out.println(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                OUT_WRITTEN_RECORDS, new Object[]{new Integer(numWritten)}, null, false) + " : processing 1000 records takes "+ (endTime - middleTime) +" in milliseconds ");  
                        }
                        middleTime = endTime;
                        
                    }      
                           
                }
            }
        }
        synchronized(this) {
            numProcessed++;
        }
    }



}
