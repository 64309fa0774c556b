/*
 * Standalone output queue that writes each completed or invalid message as one comma-separated
 * line to a file, with an optional timestamp in front. The constructor reads the timestamp
 * settings. open() resets the counters and opens the file, add() writes and counts under a lock on
 * the stream, and close() flushes and releases it. open() must come before add(), because add()
 * locks on the stream. remove() always returns null, so no message can be read back.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a concrete implementation of IQueue, the interface dealing
 * with the Producer-Consumer Queue. This queue writes all completed
 * or invalid messages to the file given to open()
 */
public class FileWriterQueue implements IQueue {
     public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2003, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";
    
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(FileWriterQueue.class);
    /** flag to indicate whether the queue is empty */
    private boolean empty;
    /** number of records processed */
    private int numProcessed = 0;
    /** number of records actually written, this does not include the records skipped */
    private int numWritten = 0;
    /** output file where all messages will be written */
    private PrintStream ps;
    private String encoding;

    private static final String EXCEPTION_OPEN_FILE = "Exception_Shared_OpenFile";
    private static final String EXCEPTION_WRITE_QUEUE = "Exception_Shared_WriteRecord";
    private static final String OUT_WRITTEN_RECORDS = "Out_FileWriterQueue_WrittenRecords";

    protected String CLASSNAME = "com.dalmeto.batchframework.queue.FileWriterQueue.encoding";
    
    protected boolean includeTimestamp;
    protected SimpleDateFormat formatter;
    private final String DEFAULT_DATEFORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
    
    public FileWriterQueue() {
        super();
        try {
            // When the property is missing or is not "true", timestamps are turned off.
            this.includeTimestamp = (Boolean.valueOf(BatchProperties.getProperty("Writer.includeTimestamp"))).booleanValue();
        }catch (Exception ex){
            includeTimestamp = false;
        }

        // Without timestamps formatter stays null, and add() only calls it when includeTimestamp
        // is set.
        if (this.includeTimestamp){
            try {
                String pattern = BatchProperties.getProperty("Writer.DateFormat");
                if (pattern == null || pattern.equals(""))
                    formatter = new SimpleDateFormat(DEFAULT_DATEFORMAT);
                else
                    formatter = new SimpleDateFormat(pattern);
            } catch (Exception ex2) {
                 // A malformed pattern throws IllegalArgumentException, which lands here and falls
                 // back to the default pattern.
                 formatter = new SimpleDateFormat(DEFAULT_DATEFORMAT);   
            }
        }
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#open(java.lang.String)
	 */
	public boolean open(String filename) throws QueueException {

        setEmpty(false);
        // Resetting the counters here makes size() count only the messages seen since the current
        // file was opened.
        numProcessed = 0;
        numWritten = 0;
        try {
            encoding = BatchProperties.getEncoding(CLASSNAME);
            // The encoding comes from the key in CLASSNAME. Autoflush pushes out each line as it
            // is written, and an existing file is overwritten.
            ps = new PrintStream(new FileOutputStream(filename), true, encoding);
            return true;
        }catch (IOException e) {
            // The stack trace goes to standard error and is also logged, and then the caller gets
            // a QueueException that wraps the cause.
            e.printStackTrace();
            if (logger.isErrorEnabled()) 
                logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                                          EXCEPTION_OPEN_FILE,
                                                          new Object[] {filename, e.getLocalizedMessage()}));
            throw new QueueException(e);
        }
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#close()
	 */
	public void close() throws QueueException {
        // There is no catch here, unlike FileWriterChainedQueue.close(). Setting the stream to
        // null makes repeated calls harmless.
        if (ps != null) {
            ps.flush();
            ps.close();
            ps = null;
        }    
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#isEmpty()
	 */
	public boolean isEmpty() {
        return empty;
    }


    private void setEmpty(boolean flag)
    {
        empty = flag;
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#clear()
	 */
	public void clear() {
        setEmpty(true);
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#size()
	 */
	public int size() {
        // numProcessed counts every message passed to add(), including those that were not
        // written.
        return numProcessed;
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#add(com.dalmeto.batchframework.interfaces.IMessage)
	 */
	public void add(IMessage message) throws QueueException {
        // Locking on the stream makes concurrent adds write whole lines one at a time. If open()
        // has not run, the stream is null and this throws NullPointerException.
        synchronized(ps){
            BatchMessage msg = (BatchMessage)message;
            // Only completed or invalid messages are written, and a valid message that is not yet
            // completed is only counted.
            if (msg.isCompleted() || !msg.isValid()) {
                if (this.includeTimestamp)
                    ps.print(formatter.format(new Date())+", ");                    
                
                // For example, id 7, origin "a;b" and content "X" give the line "7,a;b,X". With
                // timestamps on, the formatted time and ", " come first.
                ps.println(msg.getMessageID() + "," + msg.getMessageOrigin() + "," + msg.getMessageContent());
                // PrintStream does not throw on I/O failure, so checkError is the only way to see
                // that the write failed. The throw happens before either counter is incremented.
                if (ps.checkError()) {
                    throw new QueueException(
                        ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", 
                                         EXCEPTION_WRITE_QUEUE));
                }
                numWritten++;
                System.out.println(
                        ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                                      OUT_WRITTEN_RECORDS,
                                                      new Object[] {new Integer(numWritten)}, null, false)
                );
            }
            // This is inside the stream lock, so the count stays consistent when adds run at the
            // same time.
            numProcessed++;
        }
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#remove()
	 */
	public IMessage remove() {
        return null;
    }
}
