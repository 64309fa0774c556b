package com.dalmeto.batchframework.consumers;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.util.StringUtils;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.constant.ResourceBundleNames;
import com.dalmeto.batchframework.delegate.CustomerSingleton;
import com.dalmeto.batchframework.delegate.ICustomer;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.common.util.ResponseProcessingUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is the consumer that passes messages to the server, using Delegation, including re-trying messages that throw a deadlock
 * 
 */
public class ParseAndExecuteConsumer extends Consumer {

	/** The copyright statement. */
    public final static String copyright = 
        "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2003, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(ParseAndExecuteConsumer.class);
    
    private static final String ERROR_DEADLOCK_UNRESOLVED = "Error_Deadlock_Unresolved";
    private static final String DEADLOCK_RESOLVED = "Deadlock_Resolved";
    
	/**
	 * These sets are filled only by the static initializer below; consume only reads them.
	 */
	private static Set<String> deadlockErrorCodes = new HashSet<String>();		// Error codes that indicate a deadlock
	private static Set<String> deadlockRetryErrorCodeList = new HashSet<String>();	// The configured fault code values indicating a retry
	private static Set<String> deadlockRetryErrorStringList = new HashSet<String>();	// The configured faultstring values indicating a retry
	/**
	 * Zero disables retrying entirely. A missing, unreadable or non-positive setting ends up as
	 * zero.
	 */
	private static int deadlockMaxRetries = 0;	// The max retries for a deadlock error code
	
	/**
	 * This is true only when at least one of the fault-code or fault-string lists is non-empty
	 * after parsing.
	 */
	private static boolean shouldCheckCommonRetry=false;	// True if we are configured for more than just a deadlock retry

	private static String SET_MDM_RESPONSE_TO_QUEUE = "setMDMSuccessResponseToQueue";
	
    /**
     * Initialise the deadlock retry parameters, but only once
     */
    static {
    	// Set the deadlockMaxRetries; if missing or an error reading it, default to 0
    	try {
    		// Any failure here leaves the count at zero, so a bad setting means no retries rather
    		// than an unintended retry count.
    		deadlockMaxRetries = BatchProperties.getIntProperty(null,"deadlockMaxRetries");
    	} catch (Exception ex) {
    		// Limit catch block to here to ensure we don't set the max tries when it was not specified as we do not want to retry
    		deadlockMaxRetries = 0;
    	}
    	
    	// If we have a positive number of retries, select the retry error code from the external properties.  Populate when configured
        if (deadlockMaxRetries > 0) {
	        	// deadlockRetryErrorCodes = comma delimited list of error codes
	        	try {
	        		// Entries are split on commas, trimmed, and blanks are dropped, so " A, ,B "
	        		// gives {A, B}. Duplicates collapse in the set. Any exception empties the set
	        		// rather than keeping a partial list.
	        		String deadlockErrorCodesList = BatchProperties.getProperty("deadlockRetryErrorCodes");
		    		if ( StringUtils.isNonBlank(deadlockErrorCodesList) ) {
		    			String codes[] = deadlockErrorCodesList.split(",");
		    			for (String code: codes) {
		    				String entry = code.trim();
		    				if ( entry.length()>0 ) {
		    					deadlockErrorCodes.add(entry);
		    				}
		    			}
		    		}
	        	} catch (Exception ex) {
		      		// Ensure table is clear on error
		      		deadlockErrorCodes.clear();
	        	}
	    		// deadlockErrorCodeList = comma delimited list of soap:fault/faultcode values for which a retry is desired
	        	try {
	        		// The property "deadlockRetryErrorCodeList" fills the fault-code set, despite
	        		// the local variable's name. It uses the same parsing and clear-on-error rule.
	        		String deadlockErrorStringsList = BatchProperties.getProperty("deadlockRetryErrorCodeList");
		    		if ( StringUtils.isNonBlank(deadlockErrorStringsList) ) {
		    			String codes[] = deadlockErrorStringsList.split(",");
		    			for (String code: codes) {
		    				String entry = code.trim();
		    				if ( entry.length()>0 ) {
		    					deadlockRetryErrorCodeList.add(entry);
		    				}
		    			}
		    		}
	    		} catch (Exception ex) {
		      		// Ensure table is clear on error
		      		deadlockRetryErrorCodeList.clear();
		      	}
	    		
	    		// deadlockErrorStringList = comma delimited list of soap:fault/faultstring values for which a retry is desired
	        	try {
	        		// The property "deadlockRetryErrorStringList" fills the fault-string set, with
	        		// the same parsing and clear-on-error rule.
	        		String deadlockErrorStringsList = BatchProperties.getProperty("deadlockRetryErrorStringList");
		    		if ( StringUtils.isNonBlank(deadlockErrorStringsList) ) {
		    			String codes[] = deadlockErrorStringsList.split(",");
		    			for (String code: codes) {
		    				String entry = code.trim();
		    				if ( entry.length()>0 ) {
		    					deadlockRetryErrorStringList.add(entry);
		    				}
		    			}
		    		}
	    		} catch (Exception ex) {
		      		// Ensure table is clear on error
		    		deadlockRetryErrorStringList.clear();
		      	}
        } else {
        	// No retries configured: normalise the count and leave all lists empty
        	deadlockMaxRetries = 0;
        	// The sets are cleared here so that no retry criteria exist when retries are disabled.
        	deadlockErrorCodes.clear();
        	deadlockRetryErrorCodeList.clear();
        	deadlockRetryErrorStringList.clear();
        }
        
        //If there are any entries in the configured lists, we will need to check all lists for retry records
        if ( !deadlockRetryErrorCodeList.isEmpty() || !deadlockRetryErrorStringList.isEmpty() ) {
        	// This runs after both branches, so when retries are disabled the lists are empty and
        	// this stays false.
        	shouldCheckCommonRetry=true;
        }
    }

    /**
     * Gets the consumer's name.
     * 
     * @return Consumer's name
     */
    @Override
    public String getName() {
        // This literal is independent of the base class's private name, so it must be kept in step
        // by hand.
        return "ParseAndExecuteConsumer";
    }

    /**
     * Sends the message content to the server, retrying when a configured deadlock or retry error is returned.
     * 
     * @param msg
     *            The message to consume
     * @return msg the input message
     * @throws Exception
     *             if an exception occurred in the consuming of the message
     */
    @Override
    public IMessage consume(IMessage msg) throws Exception {
        // The same instance is always returned. An invalid message passes through untouched and is
        // not marked completed.
        IMessage returnMessage = msg;
        
        // Only call when the message is valid
        if (msg.isValid()) {
            Object o = msg.getMessageContent();
            if (logger.isFineEnabled()) {
                logger.fine(getName() + " >>> " + msg.getMessageID());
            }
            // Send to the server
        	ICustomer customer = CustomerSingleton.getInstance();
	        // The loop ends only on success, on quit, on a rethrow, or when an exception other
	        // than DWLResponseException propagates out.
	        int deadlockRetries=0;	// Re-try count
	        boolean success=false;	// Indicates success or stop
	        boolean quit=false;		// Indicates stop
	    	while ( !(success||quit) ) {	
	            // Send to the server
	            try {
	            	// Handle the transaction inside the try because of attempts
	                Serializable result = customer.processParseAndExecRequest((Serializable)o);
	                
	                // The property is read on every attempt. Only the exact lowercase "false"
	                // drops the response; any other value stores the result as the message
	                // content.
	                if ( BatchProperties.getProperty(SET_MDM_RESPONSE_TO_QUEUE).equals("false") ) {
	                	// Remove MDM response and reset as NULL
	                    msg.setMessageContent(null);
	                } else {
	                	// Set message content as MDM response
	                	msg.setMessageContent(result);
	                }
	                success = true;	// Set flag to stop loop
	            } catch (DWLResponseException rex) {
	            	// Exception response from MDM
	            	String errMsg = rex.getMessage();
	            	boolean deadlock=false;		// Indicate if we decide we have a deadlock error
	            	// Check for a configured deadlock error code
    				if ( StringUtils.isNonBlank(errMsg) ) {
	            		// This is a substring match, so a configured code matches anywhere in the
	            		// exception message text.
	            		for (String deadlockErrCode: deadlockErrorCodes) {
	            			if ( errMsg.contains(deadlockErrCode) ) {
	            				// It is a configured deadlock error code
	            				deadlock = true;
	            				break;
	            			}
	            		}
    				}
    				
    				// If error does not match a deadlock error code, see if it matches any other retry criteria
    				if ( shouldCheckCommonRetry && !deadlock) {	// Check only when there are lists and not already found with deadlock check
    					// The shared retry rules are consulted only when retry lists were
    					// configured and no deadlock code already matched.
    					deadlock = ResponseProcessingUtils.shouldRetry(deadlockRetryErrorCodeList, deadlockRetryErrorStringList, rex);
    				}
    				
    				if ( deadlock ) {	// It qualifies for a retry
    					// With deadlockMaxRetries = 3, a persistent deadlock gets up to 3 retries,
    					// which is 4 calls in total, before falling through to error handling.
    					if ( deadlockRetries < deadlockMaxRetries ) {	// Do we have retries left?
	            			// The continue skips the error handling below and re-enters the loop
	            			// with success and quit still false.
	            			deadlockRetries++;		// Used for debug and inside the exception below
	            			if (logger.isFineEnabled()) {
	            				logger.fine("Batch Processor is re-trying the current Message (MessageID: " + msg.getMessageID() + ", Re-try Count: " + deadlockRetries + ").");
	            			}
	            			// The loop will retry the processing
	            			continue;
    					} else {
	    	 		    	if ( logger.isErrorEnabled() ) {
		            			// Once retries are exhausted, execution falls through to the
		            			// ordinary error handling below.
		            			logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.BATCH_CONTROLLER_STRINGS, ERROR_DEADLOCK_UNRESOLVED, new Object[] {deadlockMaxRetries, msg.getMessageID()}));
		            		}
    					}
    				// Otherwise moving on to exception handling
            		}
    				
                    // The error text replaces the request content, so later stages see the error
                    // together with the invalid flag.
                    msg.setMessageContent(errMsg);		// Store the error instead
                    msg.setValid(false);				// Mark message as being invalid
                    
					// If the listener returns true, the exception is rethrown and the message is
					// not marked completed.
					if (sendExceptionOccurred(rex, getName(), msg.getMessageID())) {
						throw rex;
					} else {
						// If the listener returns false, processing of this message stops
						// normally, and the message is still marked completed below.
						quit = true;	// Quit processing this message
					}
	            }
	    	}
	    	
	    	// This is logged only when at least one retry happened and a later attempt then
	    	// succeeded.
	    	if ( deadlockRetries>0 && success && logger.isInfoEnabled() ) {
    			logger.info(ResourceBundleHelper.resolve(ResourceBundleNames.BATCH_CONTROLLER_STRINGS, DEADLOCK_RESOLVED, new Object[] {msg.getMessageID(), deadlockRetries}));
	    	}
        	
            // Producer has sent off the message and the database updates are done
            msg.setCompleted(true);
        }

        return returnMessage;
    }
}
