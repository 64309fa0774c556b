/*
 * Sends a valid message's content to the customer delegate's parser processing and puts the result
 * back into the message. A failure replaces the content with the exception text and marks the
 * message invalid. sendExceptionOccurred, inherited from Consumer, decides whether the exception
 * is rethrown. There is no retry, and this consumer never marks a message completed.
 */
package com.dalmeto.batchframework.consumers;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.delegate.CustomerSingleton;
import com.dalmeto.batchframework.delegate.ICustomer;
import com.dalmeto.batchframework.interfaces.IMessage;

import java.io.Serializable;

/**
 * Title: ParserConsumer	 
 * Description: processes parser requests<br>
 */
public class ParserConsumer extends Consumer {

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2006, 2008\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private static final IDWLLogger logger =
		DWLLoggerManager.getLogger(ParserConsumer.class);

	private static final String _name = "ParserConsumer";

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

			try {
				Serializable result =
					cust.processParserRequest((Serializable) o);
				msg.setMessageContent(result);
			
			}
			catch (DWLResponseException rex) {	
			    	
			    	// The failed message carries the error text and is flagged invalid, so consume
			    	// skips it if it is passed in again.
			    	msg.setMessageContent(rex.getMessage());   
			    	msg.setValid(false);    	
					if ( sendExceptionOccurred(rex, getName(), msg.getMessageID())) {
			    		throw rex;
			    	}
			    	// otherwise continue with remaining records
			}	    
			
		}

		// A message that arrives invalid comes back unchanged.
		return msg;
	}
}
