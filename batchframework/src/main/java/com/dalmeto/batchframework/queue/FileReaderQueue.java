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
 * Queue IQueue Interface based on a file. Each line in the file is considered
 * by the remove() method as being a Message. It returns null if the queue is
 * empty.
 */
public class FileReaderQueue implements IQueue {
    public static final String copyright = "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2003, 2006\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private boolean empty;
    private int numlines = 0;
    private BufferedReader bReader;
    private InputStreamReader isReader;
    private FileInputStream fiStream;
    private String encoding;
    /**
     * Some critical problem occurs throw an QueueException and set
     * criticalError to be true, so when subsequent remove is called rather then
     * trying to re read the line we return null content
     */
    private boolean criticalError = false;
    /**
     * Logger
     */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(FileReaderQueue.class);
    /**
     * Exception Messages
     */
    private static final String EXCEPTION_OPEN_FILE = "Exception_Shared_OpenFile";
    private static final String EXCEPTION_CLOSE_FILE = "Exception_FileReaderQueue_CloseFile";
    private static final String EXCEPTION_ADD_NOTALLOWED = "Exception_FileReaderQueue_AddNotAllowed";
    private static final String EXCEPTION_READ_FILE = "Exception_FileReaderQueue_ReadFile";

    protected String CLASSNAME = "com.dalmeto.batchframework.queue.FileReaderQueue.encoding";

    /**
     * Implementation of open() according to the Interface IQueue. Input : file
     * name of the input file. Output : Opens a BufferedReader on the input
     * file. If an errors occurs, throws a QueueException. The flag empty is
     * reset to false.
     */
    public boolean open(String resourceFileName) throws QueueException {

        // Reset on each open so a reopened queue starts at ID 0, is not reported empty and reads
        // again after an earlier read error.
        this.setEmpty(false);
        numlines = 0;
        criticalError = false;
        try {
            // The property key is CLASSNAME, a protected field, so a subclass can point to a
            // different encoding setting.
            encoding = BatchProperties.getEncoding(CLASSNAME);
            // Wrap the FileInputStream in an InputStreamReader with the configured
            // encoding and pass it to the BufferedReader
            
            fiStream = new FileInputStream(resourceFileName);
            try {
                bReader = new BufferedReader(new InputStreamReader(fiStream, encoding));
            } catch (IOException | RuntimeException e) {
                // An unknown or missing encoding leaves no reader, so the opened file is closed here.
                fiStream.close();
                throw e;
            }
            
        } catch (IOException ioe) {
            logger.error(
                ResourceBundleHelper.resolve(
                    "com.dalmeto.batchframework.nl.BatchControllerStrings",
                    EXCEPTION_OPEN_FILE,
                    new Object[] { resourceFileName, ioe.getLocalizedMessage()}));
            throw new QueueException(ioe);
        }

        return true;
    }

    /**
     * Implementation of close() according to the Interface IQueue. Input :
     * None Output : closes the buffered reader. Throws a QueueException if an
     * error occurs
     */
    public void close() throws QueueException {
        if (bReader != null) {
            try {
                bReader.close();
                // Nulled only after a successful close, so a failed close can be retried. A second
                // close after success does nothing.
                bReader = null;
            } catch (IOException ioe) {
                logger.error(
                    ResourceBundleHelper.resolve(
                        "com.dalmeto.batchframework.nl.BatchControllerStrings",
                        EXCEPTION_CLOSE_FILE,
                        new Object[] { ioe.getLocalizedMessage()}));
                throw new QueueException(ioe);
            }
        }
    }

    /**
     * Implementation of isEmpty() according to the Interface IQueue. Input:
     * None Output : returns true if the queue is empty, i.e. the end of the
     * file was reached, a read error occurred or the queue was cleared.
     */
    public boolean isEmpty() {
        return empty;
    }

    private void setEmpty(boolean b) {
        this.empty = b;
    }

    /**
     * Implementation of clear() according to the Interface IQueue. Input: none
     * Output : the flag "empty" is set to TRUE.
     */
    public void clear() {
        // Only the flag changes. The reader stays open, and remove() does not check the flag, so
        // further lines can still be read.
        this.setEmpty(true);
    }

    /**
     * Implementation of size() according to the Interface IQueue. Input: none
     * Output : Returns the number of lines read so far
     */
    public int size() {
        // Lines read since the last open(), not lines remaining; 0 before the first remove().
        return numlines;
    }

    /**
     * Implementation of add() according to the Interface IQueue. Input: an
     * IMessage Output : Throws a QueueException. The add() operation is not
     * allowed for a file queue, as it is not possible to write in the resource
     * file associated with the queue.
     */
    public void add(com.dalmeto.batchframework.interfaces.IMessage message)
        throws QueueException {
        // Always throws; this queue is read-only.
        throw new QueueException(
            ResourceBundleHelper.resolve(
                "com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_ADD_NOTALLOWED));
    }

    /**
     * Implementation of remove() according to the Interface IQueue. If no error
     * or end of file occurred while reading the next line from the file, a
     * BatchMessage containing the read line is returned. Input: none Output:
     * the next BatchMessage constructed from file content, null at the end of
     * the file
     */
    public com.dalmeto.batchframework.interfaces.IMessage remove()
        throws QueueException {

        // if some critical error occures then return null
        if (criticalError)
            return null;

        BatchMessage msg = null;
        String thisLine;
        try {
            // A null line means end of file. Empty is set and msg stays null, so callers see both
            // isEmpty() true and a null result.
            if ((thisLine = bReader.readLine()) == null)
                this.setEmpty(true);
            else {
                msg = new BatchMessage();
                msg.setMessageContent(thisLine);
                msg.setMessageOrigin(thisLine);
                // IDs are zero-based in read order, so the first line gets 0 and the third gets 2.
                // The increment comes after, so numlines always equals the lines returned so far.
                msg.setMessageID(new Integer(numlines));
                numlines++;
            }
        } catch (IOException ioe) {
            // Stays true until the next open(). Every remove() before it then returns null
            // without touching the reader.
            criticalError = true;
			this.setEmpty(true);
            logger.error(
                ResourceBundleHelper.resolve(
                    "com.dalmeto.batchframework.nl.BatchControllerStrings",
                    EXCEPTION_READ_FILE,
                    new Object[] { ioe.getLocalizedMessage()}));
            throw new QueueException(ioe);
        }

        return msg;
    }
}
