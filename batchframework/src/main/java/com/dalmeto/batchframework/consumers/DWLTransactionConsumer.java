/*
 * Sends each valid message's content to the customer delegate's transaction processing and stores
 * the result back in the message. A failure is retried when its text contains a configured
 * deadlock code. A static block reads the deadlock codes and the retry limit once, when the class
 * loads. consume then loops until the call succeeds or a failure is final, and on a final failure
 * marks the message invalid with the error text.
 */
package com.dalmeto.batchframework.consumers;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.util.StringUtils;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.delegate.CustomerSingleton;
import com.dalmeto.batchframework.delegate.ICustomer;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Title: DWLTransactionConsumer	 
 * Description: processes transaction requests, retrying on deadlock<br>
 */
public class DWLTransactionConsumer extends Consumer {

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2006, 2008\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private static final IDWLLogger logger =
		DWLLoggerManager.getLogger(DWLTransactionConsumer.class);
		
    private static final String ERROR_DEADLOCK_UNRESOLVED = "Error_Deadlock_Unresolved";
    
    private static final String DEADLOCK_RESOLVED = "Deadlock_Resolved";

	private static final String _name = "DWLTransactionConsumer";
	
	/**
	 * Codes matched as substrings of an exception message; shared by all instances and filled only
	 * during class initialisation.
	 */
	private static Set<String> deadlockErrorCodes = new HashSet<String>();
	
	private static int deadlockMaxRetries;
	
	static {
		try {
			String deadlockErrorCodesList = BatchProperties.getProperty("deadlockRetryErrorCodes");
			
			if (StringUtils.isNonBlank(deadlockErrorCodesList)) {
				
				// A comma-separated value such as "A, B,,C" yields A, B and C, because entries are
				// trimmed and blank ones are dropped.
				String[] codes = deadlockErrorCodesList.split(",");
				for(String code : codes) {
					code = code.trim();
					
					if (code.length() > 0) {
						deadlockErrorCodes.add(code);
					}
				}				
			}
			
			deadlockMaxRetries = BatchProperties.getIntProperty(null, "deadlockMaxRetries");
		}
		catch (Exception ex) {
			// Missing or invalid settings disable deadlock retries.
			deadlockErrorCodes.clear();
		}
		
		// Retries need both at least one code and a positive limit; if either is missing, both are
		// reset so consume never retries.
		if ((deadlockErrorCodes.isEmpty()) 
			|| (deadlockMaxRetries <= 0)) 
		{
			deadlockErrorCodes.clear();	
			deadlockMaxRetries = 0;
		}		
	}

	public String getName() {
		return _name;
	}

	/**
	 * @param msg
	 * @return Message
	 */
	public IMessage consume(IMessage msg) throws Exception {
		
		if (msg.isValid()) {
			
			Object o = msg.getMessageContent();
			if (logger.isFineEnabled())
				logger.fine(getName() + " >>> " + msg.getMessageID());

			ICustomer cust = CustomerSingleton.getInstance();
			int deadlockRetries = 0;
			boolean quit = false;
			boolean success = false;
			
			// With a limit of 3, a message that deadlocks every time is sent 4 times: the first
			// try plus 3 retries.
			while((!success) && (!quit)) {
				try {
					Serializable result =
						cust.processTransxRequest((Serializable) o);
					msg.setMessageContent(result);
				
					success = true;
				}
				catch (DWLResponseException rex) {	
					String errMsg = rex.getMessage();  	
					
					boolean deadlock = false;
					// A configured code appearing anywhere in the exception text counts as a
					// deadlock; a null message never matches.
					for(String deadlockErrCode : deadlockErrorCodes) {
						if (errMsg != null && errMsg.contains(deadlockErrCode)) {
							deadlock = true;
							break;
						}
					}
					
					if (deadlock) {
						// Once the limit is used up, the deadlock is logged and then handled like
						// any other failure below.
						if (deadlockRetries < deadlockMaxRetries) {
							deadlockRetries++;
							continue;// Retry
						}
						else {
							// log it that the deadlock was not resolved
							logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
						    		ERROR_DEADLOCK_UNRESOLVED, new Object[] {
						    		Integer.valueOf(deadlockMaxRetries), msg.getMessageID()}));
						}
					}	
							    	
			    	// Reached for non-deadlock errors and for exhausted retries: the error text
			    	// replaces the content, and the invalid flag makes consume skip the message.
			    	msg.setMessageContent(errMsg);   
			    	msg.setValid(false);    	
			    	
					// A true result rethrows and stops processing; false ends the loop so the
					// message is completed as failed.
					if ( sendExceptionOccurred(rex, getName(), msg.getMessageID())) {
			    		throw rex;
			    	}
			    	else { 
			    		// Continue with remaining records
			    		quit = true;
			    	}	    
				}					
			}
			
			// Logs only when at least one retry happened and a later attempt succeeded.
			if ((deadlockRetries > 0) && (success)) {
				logger.info(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
							DEADLOCK_RESOLVED, new Object[] { msg.getMessageID(), deadlockRetries }));
			}

			// Set for successes and for handled failures alike; messages that arrive invalid skip
			// this and are returned untouched.
			msg.setCompleted(true);
		}

		return msg;
	}
}
