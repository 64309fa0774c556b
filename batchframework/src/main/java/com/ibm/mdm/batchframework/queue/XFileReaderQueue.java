package com.ibm.mdm.batchframework.queue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.queue.BatchMessage;
import com.dalmeto.batchframework.queue.FileReaderQueue;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 * <p>
 * XFileReaderQueue is a FileReaderQueue extension that splits the data into messages by transaction tags upon reading.
 * 
 * 
 */

public class XFileReaderQueue extends FileReaderQueue {
	public static final String copyright = "Licensed Materials -- Property of IBM\n" 
		+ "(c) Copyright IBM Corp. 2008, 2011\n" 
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	 	
	protected static final String EXCEPTION_OPEN_FILE = "Exception_Shared_OpenFile";
	protected static final String EXCEPTION_CLOSE_FILE = "Exception_FileReaderQueue_CloseFile";
	protected static final String EXCEPTION_ADD_NOTALLOWED = "Exception_FileReaderQueue_AddNotAllowed";
	protected static final String EXCEPTION_READ_FILE = "Exception_FileReaderQueue_ReadFile";
	private static final String OUT_PROBLEM_OCCURRED = "Out_BatchController_ProblemOccurred";

	protected BufferedReader bReader;
	
     protected String encoding;
    
    protected String txToken;
	
	private char[] arrOpenTag;
	private char[] arrCloseTag;
	protected int numlines;
	private boolean empty;
	private static final char STARTTAGCHAR = '<';
	private static final char ENDTAGCHAR = '>';
	private static final char SPACE = ' ';
	private static final char FWDSLASH = '/';
	
	/**
	 * IDWLLogger object
	 */
	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(XFileReaderQueue.class);
	
	  /**
	   * This string is the key passed to BatchProperties.getEncoding, not a class name lookup.
	   */
	  protected String CLASSNAME = "com.ibm.mdm.batchframework.queue.XFileReaderQueue.encoding";
	/**
	 * Method responsible for initializing the connection for this instance, and
	 * for creating a new BufferedReader object.
	 * 
	 * @param url queue resource 
	 * @return boolean
	 * @exception QueueException
	 */
	@Override
	public boolean open(String url) throws QueueException {

		// Cleared on every open so that a reopened queue can be read again after hitting end of
		// file.
		setEmpty(false);

		try {
            this.encoding = BatchProperties.getEncoding(CLASSNAME);
			bReader = new BufferedReader(new InputStreamReader(new FileInputStream(url),this.encoding));

            // The transaction tag name comes from TxTokens and defaults to TCRMService when that
            // is missing or blank.
            txToken = (String)BatchProperties.getPropertyGroup("ParseAndExecConfiguration").get("TxTokens");
            if(txToken==null || txToken.trim().equals("")) txToken="TCRMService";

			
	       // The open pattern is the token plus a trailing space, matched after a '<'. So
	       // "<TCRMService " starts a message, but "<TCRMService>" with no attributes does not.
	       arrOpenTag = new char[txToken.length() +1];			
		   System.arraycopy(txToken.toCharArray(),0,arrOpenTag,0,txToken.length());
		   arrOpenTag[arrOpenTag.length-1]= SPACE;
		   
	       // The close pattern is "/token>", matched after a '<'.
	       arrCloseTag = new char[txToken.length() +2];			
		   arrCloseTag[0] = FWDSLASH;
		   System.arraycopy(txToken.toCharArray(),0,arrCloseTag,1,txToken.length());
		   arrCloseTag[arrCloseTag.length-1]= ENDTAGCHAR;
		   
	       
		} catch (IOException e) {
			if (logger.isErrorEnabled())
				logger
						.error(ResourceBundleHelper
								.resolve(
										"com.dalmeto.batchframework.nl.BatchControllerStrings",
										EXCEPTION_OPEN_FILE, new Object[] {
												url,
												e.getLocalizedMessage() }));

			throw new QueueException(e);
		}catch (Exception e) {

			// Non-IO failures are logged and rethrown, so the queue is not used half opened.
			if (logger.isErrorEnabled())
				logger
						.error(ResourceBundleHelper
								.resolve(
										"com.dalmeto.batchframework.nl.BatchControllerStrings",
										OUT_PROBLEM_OCCURRED, new Object[] {
												url,
												e.getLocalizedMessage() }));
			throw new QueueException(e);
		}

		return true;
	}

	/**
	 * Method responsible for ending the connection for this instance, and  for cleaning up
	 * 
	 * @exception QueueException
	 */
	@Override
	public void close() throws QueueException {

		// The reader is nulled after closing so that a second close does nothing.
		if (bReader != null) {
			try {
				bReader.close();
				bReader = null;
			} catch (IOException e) {

				if (logger.isErrorEnabled())
					logger
							.error(ResourceBundleHelper
									.resolve(
											"com.dalmeto.batchframework.nl.BatchControllerStrings",
											EXCEPTION_CLOSE_FILE,
											new Object[] { e
													.getLocalizedMessage() }));

				throw new QueueException(e);
			}
		}
	}

	/**
	 * Method responsible for removing each <TransactionToken> message from the queue (in this case file) 
	 * @return IMessage
	 * @exception QueueException
	 */
	@Override
	public IMessage remove() throws QueueException {

		// 0 means scanning for an open tag, and characters before it are discarded. 1 means inside
		// a message, where every character is kept until the close tag completes.
		int startTagFound= 0;
		StringBuffer msgBuf = null;
		try {
				     	    
     		   while( true ){
			int iChar = bReader.read();
			// At end of file the queue is marked empty and null is returned. Any partly read
			// message is dropped.
			if (iChar == -1) {

				setEmpty(true);
				return null;

			} else {
				char cChar = (char) iChar;
				
	       if(startTagFound==0){
			  if ( cChar == STARTTAGCHAR ) {
				    msgBuf = new StringBuffer();
                     msgBuf.append(cChar);
                   
				      startTagFound = matchStartTag(msgBuf,bReader);
					  // -1 means the file ended inside the tag. matchStartTag has already marked
					  // the queue empty.
					  if (startTagFound == -1) return null;
				  }			 
			}else {
						msgBuf.append(cChar);
						if ( cChar == STARTTAGCHAR ) {
								// On a partial match, the characters read by matchEndTag stay in
								// the buffer as message content.
								int endTagfound= matchEndTag(msgBuf,bReader);									
								if (endTagfound == -1 ) return null; 
                                if (endTagfound == 1) {
									BatchMessage msg = new BatchMessage();
									msg.setMessageContent(msgBuf.toString());
									msg.setMessageOrigin(msgBuf.toString());
									// IDs count the messages returned by this instance, starting
									// at 0. open does not reset the count.
									msg.setMessageID(new Integer(numlines));
									numlines += 1;
									return msg;
								}
						  }
				 }
		      }
 			}
          
		} catch (Exception e) {
			if (logger.isErrorEnabled())
				logger
						.error(ResourceBundleHelper
								.resolve(
										"com.dalmeto.batchframework.nl.BatchControllerStrings",
										EXCEPTION_READ_FILE,
										new Object[] { e.getLocalizedMessage() }));

			throw new QueueException(e);
		}
	}

	
	/**
	 * Method responsible for determining if the queue is empty. 
	 * @return boolean
	 */
	@Override
	public boolean isEmpty() {

		return empty;
	}
	
	/**
	 * Method used to logically mark the Q as empty or non-empty.  Will be set to true when the end of
	 * the file has been reached.
     * Will be set to false when the Q is being processed.
	 * @param empty
	 */
	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
  
 
	/**
	 * Reads one character per pattern character after '<' and appends each one to buff. Returns 1
	 * on a full match and 0 at the first mismatch. Returns -1 at end of file after marking the
	 * queue empty.
	 */
	private int matchStartTag(StringBuffer buff, BufferedReader bReader)
			throws Exception {

				for (int i=0;i<arrOpenTag.length;i++) {
				    int iChar = bReader.read();
				    if (iChar == -1) {
					setEmpty(true);
					return -1;
				}
				char cChar = (char) iChar;
				buff.append(cChar);
				if(cChar != arrOpenTag[i]) return 0;
            }
			return 1;
		}


	/**
	 * Same contract as matchStartTag, applied to the close pattern.
	 */
	private int matchEndTag(StringBuffer buff, BufferedReader bReader)
			throws Exception {

				for (int i=0;i<arrCloseTag.length;i++) {
				    int iChar = bReader.read();
				    if (iChar == -1) {
					setEmpty(true);
					return -1;
				}
				char cChar = (char) iChar;
				buff.append(cChar);
				if(cChar != arrCloseTag[i]) return 0;
            }
			return 1;
		}


}
