/*
 * Holds the output stream, counters and timestamp settings that chained writer subclasses share,
 * and does no writing of its own. The constructor reads the timestamp settings. open() creates the
 * stream that subclasses write to in addMessage(), and close() releases it. Because addMessage()
 * is empty here, a message given to add() just passes through to any next queue. size() reports
 * numProcessed, which only subclasses increment.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

/**
 * This is a concrete implementation of ChainedQueue which opens
 * the output file given to open() for subclasses to write
 * messages to
 */
public class FileWriterChainedQueue extends ChainedQueue {
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2004, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

   private static final IDWLLogger logger = DWLLoggerManager.getLogger(FileWriterChainedQueue.class);
    /** output file where all messages will be written */
    protected PrintStream ps;
    private String encoding;
    /** flag to indicate whether the queue is empty */
    protected boolean empty; 
    /** number of records processed */
    protected int numProcessed = 0;
    /** number of records actually written, this does not include the records skipped */
    protected int numWritten = 0;
    
    private static final String EXCEPTION_CLOSE_FILE = "Exception_Shared_CloseFile";
    private static final String EXCEPTION_OPEN_FILE = "Exception_Shared_OpenFile";
    
    /**
     * The value is the key passed to BatchProperties.getEncoding in open(), so a subclass can
     * assign another key to read its own encoding.
     */
    protected String CLASSNAME = "com.dalmeto.batchframework.queue.FileWriterChainedQueue.encoding";

    protected boolean includeTimestamp;
    protected SimpleDateFormat formatter;
    /**
     * With this pattern a timestamp shows seconds, then a comma, then three digits of
     * milliseconds.
     */
    private final String DEFAULT_DATEFORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

    /** 
     * constructor where Writer.includeTimestamp and Writer.DateFormat variables are retrieved
     */
    public FileWriterChainedQueue() throws QueueException
    {
        try {
            // Boolean.valueOf gives false for null or any text other than "true" (case ignored),
            // so a missing property turns timestamps off.
            this.includeTimestamp = (Boolean.valueOf(BatchProperties.getProperty("Writer.includeTimestamp"))).booleanValue();
        }catch (Exception ex){
            includeTimestamp = false;
        }

        // formatter is only created when timestamps are on, so it stays null otherwise. Subclasses
        // must test includeTimestamp before they use it.
        if (this.includeTimestamp){
            try {
                String pattern = BatchProperties.getProperty("Writer.DateFormat");
                if (pattern == null || pattern.equals(""))
                    formatter = new SimpleDateFormat(DEFAULT_DATEFORMAT);
                else
                    formatter = new SimpleDateFormat(pattern);
            } catch (Exception ex2) {
                 // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, and
                 // the default pattern is used in its place.
                 formatter = new SimpleDateFormat(DEFAULT_DATEFORMAT);   
            }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#isEmpty()
	 */
	public boolean isEmpty()
    {
        // The value is false until open() or clear() runs, because the field has no initializer.
        return empty;
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#addMessage(com.dalmeto.batchframework.interfaces.IMessage)
	 */
	public void addMessage(IMessage message) throws QueueException {
    }
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#clear()
	 */
	public void clear()
    {
        setEmpty(true);
    }
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#close()
	 */
	public void close() throws QueueException
    {
        if (ps != null) {
            try {
                ps.flush();
                ps.close();
                // Setting the stream to null makes a second close() do nothing.
                ps = null;
            } catch (Exception ex){
                if (logger.isWarnEnabled()) 
                    logger.warn(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", 
                                      EXCEPTION_CLOSE_FILE, 
                                      new Object[] {ps, ex.getLocalizedMessage()}));
            }
        }    
    }
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#open(java.lang.String)
	 */
	public boolean open(String filename) throws QueueException
    {
        // This runs before the stream is created, so a failed open still leaves the queue marked
        // as not empty.
        setEmpty(false);
        try {

            encoding = BatchProperties.getEncoding(CLASSNAME);
            // FileOutputStream truncates an existing file. Autoflush is on, so each println is
            // flushed. An unknown encoding raises UnsupportedEncodingException, an IOException,
            // which the catch below handles.
            ps = new PrintStream(new FileOutputStream(filename), true, encoding);
            return true;
        }catch (IOException e) {
            if (logger.isErrorEnabled()) 
                logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", 
                                  EXCEPTION_OPEN_FILE, 
                                  new Object[] {filename, e.getLocalizedMessage()}));
            // The wrapped exception supplies getMessage() for the QueueException.
            throw new QueueException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#remove()
	 */
	public IMessage remove()
    {
        // The queue only writes, so nothing can ever be read back from it.
        return null;
    }
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.queue.ChainedQueue#size()
	 */
	public int size()
    {
        // The counters are never reset in open(), so reopening keeps the counts from before.
        return numProcessed;
    }

    protected void setEmpty(boolean val)
    {
        empty = val;
    }
}
