package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A Class to be used for reading messages from files
 */
public class FileReaderQueue implements IQueue {
     public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2003, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    /**
     * This only turns true after a read reaches end of file or clear() is called. isEmpty() is
     * therefore false right after open(), even for an empty file.
     */
    private boolean empty;
    private int numlines = 0;
    private BufferedReader bReader;
    private InputStreamReader isReader;
    private FileInputStream fiStream;
    private String encoding;
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(FileReaderQueue.class);

    private static final String EXCEPTION_OPEN_FILE = "Exception_Shared_OpenFile";
    private static final String EXCEPTION_CLOSE_FILE = "Exception_FileReaderQueue_CloseFile";
    private static final String EXCEPTION_ADD_NOTALLOWED = "Exception_FileReaderQueue_AddNotAllowed";
    private static final String EXCEPTION_READ_FILE = "Exception_FileReaderQueue_ReadFile";

    /**
     * This is the property key used to look up the read encoding. Subclasses can change it to read
     * with another encoding.
     */
    protected String CLASSNAME = "com.dalmeto.batchframework.queue.FileReaderQueue.encoding";

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#open(java.lang.String)
	 */
	public boolean open(String filename) throws QueueException {
        // Reset here so a reopened queue numbers its lines from zero again.
        setEmpty(false);
        numlines = 0;
        
        try {
            encoding = BatchProperties.getEncoding(CLASSNAME);
            bReader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), encoding));

            return true;
        } catch (IOException e){
            if (logger.isErrorEnabled()) 
                logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", 
                    EXCEPTION_OPEN_FILE,
                    new Object[] {filename, e.getLocalizedMessage()}));
            // The IOException is wrapped, so getMessage() on the QueueException returns the I/O
            // error's message.
            throw new QueueException(e);
        }
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#close()
	 */
	public void close() throws QueueException {
        if (bReader != null){
            try {
                bReader.close();
                // Cleared only when close succeeds, so a second close() does nothing. After a
                // failed close, the next call tries again.
                bReader = null;
            } catch (IOException e) {
                if (logger.isErrorEnabled()) 
                    logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                        EXCEPTION_CLOSE_FILE,
                        new Object[] {e.getLocalizedMessage()}));  
                throw new QueueException(e);
            }    
        }
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#isEmpty()
	 */
	public boolean isEmpty() {
        return empty;
    }

    private void setEmpty(boolean empty) {
        this.empty = empty;
    }


    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#clear()
	 */
	public void clear() {
        // This does not close the file. It only marks the queue empty.
        setEmpty(true);
    }


    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#size()
	 */
	public int size() {
        // This is the number of lines read so far, not the number left in the file.
        return numlines;
    }

    /**
     *  Adding messages is not allowed on this queue
     */
    public void add(IMessage msg) throws QueueException {
        throw new QueueException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", 
           EXCEPTION_ADD_NOTALLOWED));
    }


    /**
     *  Reads message from the file
     */
    public IMessage remove() throws QueueException {
        BatchMessage msg = null;
        try {
            // Requires open() first. bReader is null before open() and after close().
            String thisLine = bReader.readLine();
            // At end of file the queue is marked empty and null is returned. Callers must test the
            // result for null, because isEmpty() was still false before this read.
            if (thisLine == null) {
                setEmpty(true);
            } else {
                msg = new BatchMessage();
                // Content and origin start as the same line. A consumer may replace the content
                // while the origin keeps the raw line.
                msg.setMessageContent(thisLine);
                msg.setMessageOrigin(thisLine);
                // The ID is taken before the increment, so IDs are zero-based. The third line gets
                // ID 2, and size() then returns 3.
                msg.setMessageID(Integer.valueOf(numlines));
                numlines ++;
            } 
            return msg;
        } catch (IOException e) {
            if (logger.isErrorEnabled()) 
                logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                    EXCEPTION_READ_FILE,
                    new Object[] {e.getLocalizedMessage()}));  
            throw new QueueException(e);
        }
    }

}
