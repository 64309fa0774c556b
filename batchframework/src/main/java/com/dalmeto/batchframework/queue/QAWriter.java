/*
 * Writes each message's content as its own XML response file in the directory set by open, naming
 * the file after the first whitespace-separated token of the message origin. open must run first
 * so the directory is set. addMessage then builds the file, checks with isInsideDirectory that its
 * canonical path stays under that directory, and prints the content in the encoding configured for
 * this class's key. I/O failures are logged and rethrown as QueueException; other failures are
 * only logged.
 */
package com.dalmeto.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Writes response xml files
 */


public class QAWriter extends ChainedQueue {

	public static final String copyright = "Licensed Materials -- Property of Example Corp\n" +
      "(c) Copyright Example Corp. 2004, 2011\n" +
      "US Government Users Restricted Rights - Use, duplication or " +
      "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(QAWriter.class);
    private File directory = null;
    private String encoding;

    private static final String EXCEPTION_OPEN_FILE = "Exception_Shared_OpenFile";
    private static final String EXCEPTION_WRITE_FILE = "Exception_QAWriter_WriteFile";
    private static final String EXCEPTION_CREATE_FILE = "Exception_QAWriter_CreateFile";

    /**
     * Key passed to BatchProperties.getEncoding on every write, so the encoding is looked up per
     * message and a subclass can point it at another key.
     */
    protected  String CLASSNAME = "com.dalmeto.batchframework.queue.QAWriter.encoding";

    /**
     * Add a message to the end of the queue
     *
     * @param o The message to be added.
     */
    public void addMessage(IMessage o) throws QueueException {

        BatchMessage msg = (BatchMessage)o;
        String filename = null;
	    PrintStream out = null;
		// A non-String origin throws ClassCastException here, outside both try blocks, so it
		// reaches the caller unwrapped and unlogged.
		String request = (String)msg.getMessageOrigin();
        try
        {
            // Only the first token names the file: origin "resp7 extra" gives resp7.xml. A null
            // origin, or one with no tokens, makes the tokenizer throw, and the message is skipped
            // with no file and no log entry.
            StringTokenizer st = new StringTokenizer(request);
            filename = st.nextToken();
        }
        catch ( Exception e )
        {
            return;
        }
        try
        {
            String response = (String)msg.getMessageContent();
            File file = new File (directory, filename + ".xml");
            if ( !isInsideDirectory(directory, file) )
                throw new IOException("Response file is not located in the output directory: " + filename);
            // An existing file with the same name is overwritten, because the print stream
            // truncates it.
            file.createNewFile();
            encoding = BatchProperties.getEncoding(CLASSNAME);
            // The encoding is checked before the file is opened, so a bad one leaves no file open.
            out = new PrintStream( file, encoding);
            out.println(response);
            out.flush();
            out.close();
        }
        catch ( IOException e )
        {
            // UnsupportedEncodingException is an IOException, so a bad configured encoding is
            // reported here under the open-file key and rethrown, after createNewFile has already
            // made an empty file.
            if ( logger.isErrorEnabled() )
                logger.error( ResourceBundleHelper.resolve( "com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_OPEN_FILE,
                    new Object[]{directory.getName() + File.separatorChar + filename, e.getLocalizedMessage()} ) );
            if ( out != null )
            try
            {
                out.close();
            }
            catch ( Exception ee )
            { }
            throw new QueueException (e);
        }
        catch ( Exception ex )
        {
            // Anything else, such as content that is not a String, is logged and not rethrown, so
            // the caller sees the add as having succeeded.
            if ( logger.isErrorEnabled() )
                logger.error( ResourceBundleHelper.resolve( "com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_WRITE_FILE,
                     new Object[]{msg, ex.getLocalizedMessage()} ) );
        }
    }


    /**
     * Canonical paths resolve "." and ".." before the comparison, so a token like "../x" resolves
     * outside the directory and fails. The trailing separator stops a sibling such as /out2/a.xml
     * from matching the base /out. A null directory is compared against the working directory,
     * which is also where new File(null, name) places the file.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = (dir == null ? new File(".") : dir).getCanonicalPath();
        if ( !base.endsWith(File.separator) )
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Acceses or creates the given directory
     *
     * @param urlPath Path of the output directory
     * @return boolean Whether the operation was successful or not
     */
    public boolean open (String urlPath) throws QueueException  {
        try
        {
            directory = new File (urlPath);
            // The result of mkdir is not checked. It creates only the last path level and returns
            // false if the directory exists or its parent is missing, yet open still returns true.
            directory.mkdir();
        }
        catch (Exception e)
        {
            if ( logger.isErrorEnabled() )
                logger.error( ResourceBundleHelper.resolve( "com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_CREATE_FILE,
                    new Object[]{urlPath, e.getLocalizedMessage()} ) );
            throw new QueueException (e);
        }
        if ( logger.isFineEnabled() )
            logger.fine( "Directory for all the reponse xml files: " + directory.toString() );
        return true;
   }
}
