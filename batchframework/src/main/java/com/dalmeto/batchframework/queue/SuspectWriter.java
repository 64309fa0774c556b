/*
 * Writes the id, content and origin of each suspected message as one comma-separated line to the
 * inherited print stream, and reports progress on standard output. A message is suspected when it
 * is invalid and its String content contains a code. The code has a built-in default and is
 * replaced, once per class loading, by the SuspectWriter.multiple_records_found entry of
 * Writer.properties. The constructor runs init, so a missing or unreadable properties file makes
 * construction fail with QueueException.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Writes the suspected records to a file
 */
public class SuspectWriter extends FileWriterChainedQueue {
    public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +

    "(c) Copyright Example Corp. 2004, 2011\n" +

            "US Government Users Restricted Rights - Use, duplication or " +

    		"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Static and shared by every instance. init may overwrite it, so once any construction has
     * succeeded it holds the loaded property if one was present.
     */
    private static String MULTIPLE_RECORDS_FOUND = "12315";
    /**
     * Volatile so that the unsynchronized first check in init sees a true written under the lock
     * by another thread.
     */
    private static volatile boolean initialized = false;
    
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(SuspectWriter.class);
    private static final String KEY_MULTIPLE_RECORDS_FOUND = "SuspectWriter.multiple_records_found";
    private static final String ERROR_PROPERTY_NOTFOUND = "Error_WriterChainedQueue_PropertyNotFound";

    private static final String EXCEPTION_WRITE_QUEUE = "Exception_Shared_WriteRecord";
    private static final String OUT_WRITTEN_RECORDS = "Out_SuspectWriter_WrittenRecords";
    public SuspectWriter() throws QueueException {
        super();
        init();
    }

    /**
     * Add a message to the end of the queue
     *
     * @param message The message to be added.
     */
    public void addMessage(IMessage message) throws QueueException {
        BatchMessage msg = (BatchMessage)message;
        if (isSuspected(message)) {
            // write the message id, content and origin
            synchronized (ps) {
                if (includeTimestamp)
                    ps.print(formatter.format(new Date()) + ", ");
                ps.println(msg.getMessageID() + "," + msg.getMessageContent() + "," + msg.getMessageOrigin());
                if (ps.checkError())
                    throw new QueueException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_WRITE_QUEUE) );
                boolean printOutFlag = false;
                numWritten++;
                // Same cadence as the success writer: every record up to 1000, then only exact
                // multiples of 1000.
                if(numWritten<=1000){
                    printOutFlag = true;  
                }else{
                    int m = numWritten / 1000;
                     if (numWritten == (m * 1000)) {
                        printOutFlag = true;
                     }
                }
                if (printOutFlag)  {
                    System.out.println (ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                        OUT_WRITTEN_RECORDS, new Object[]{new Integer(numWritten)}, null, false) );       
                }
            }
        }
        synchronized(this) {
            numProcessed++;
        }
    }

    protected boolean isSuspected(IMessage message) {
        String content = (String)message.getMessageContent();
        // A valid message, or one with null content, is never suspected. The code is matched as a
        // substring anywhere in the content.
        if ((!message.isValid()) && (content != null))
            return ((content.indexOf(MULTIPLE_RECORDS_FOUND) >= 0));
        else
            return false;
    }

    private void init() throws QueueException {
        // Double-checked: the outer test skips locking after the first success, and the inner test
        // stops a thread that waited on the lock from loading again. If loading throws,
        // initialized stays false and the next constructor retries.
        if (!initialized) {
            synchronized(getClass()) {
                if (!initialized) {
                    Properties properties = loadPropertiesFile();
                    String tmp = properties.getProperty(KEY_MULTIPLE_RECORDS_FOUND);
                    // Without the entry, the default code stays in force.
                    if(tmp != null){
                        MULTIPLE_RECORDS_FOUND = tmp;
                    }
                    initialized = true;
                }
            }
        }
    }

    private Properties loadPropertiesFile() throws QueueException {
        InputStream is = null;
        try {
            ClassLoader loader = getClass().getClassLoader();
            // A null class loader means the bootstrap loader, so the resource is looked up through
            // the system class loader instead.
            if(loader != null){
                is = loader.getResourceAsStream(WriterChainedQueue.FILENAME);
            }
            else{
                is = ClassLoader.getSystemResourceAsStream(WriterChainedQueue.FILENAME);
            }
            if (is == null) {
                String msg = ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",ERROR_PROPERTY_NOTFOUND,new Object[]{WriterChainedQueue.FILENAME});
                logger.error(msg);
                throw new QueueException(msg);
            }
            Properties tmpProp = new Properties();
            tmpProp.load(is);
            return tmpProp;
        }
        catch (QueueException e) {
            throw e;
        }
        catch(Exception e) {
            logger.error(e.getLocalizedMessage());
            throw new QueueException(e);
        }
        finally {
            // Closed on every path. A failing close is ignored so it cannot replace the result or
            // an earlier exception.
            if (is != null) try {  is.close();  }  catch (Exception e) { }
        }
    }

}
