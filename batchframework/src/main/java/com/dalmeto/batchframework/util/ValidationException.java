package com.dalmeto.batchframework.util;

/**
 * A checked exception. The wrapping constructor keeps the wrapped exception in its own field, not
 * as the Throwable cause.
 */
public class ValidationException extends Exception {
	public static final String copyright="Licensed Materials -- Property of Acme\n" + 
			"(c) Copyright Acme Corp. 2006, 2011\n"+
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
	
	private Exception causeException ;

	
	/**
	 *  Constructor 1
	 *   Create a ValidationException with no arguments.
	 */
	public ValidationException() {
		super();
	}
	
	/**
	 *  Constructor 2
	 *   Create a ValidationException for a given exception.
	 */
	public ValidationException(Exception ex) {
		super();
		causeException = ex;
	}
	
	/**
	 *  Constructor 3
	 *  @param s String
	 *   Create a ValidationException for a message String.
	 */

	public ValidationException(String s) {
		super(s);
	}
	
	/**
	 * getCausedByException
	 */
	public Exception getCausedByException() {
		// Never returns null. Gives the wrapped exception if there is one, otherwise this
		// exception.
		Exception e = null;
		if(causeException != null)
			e = causeException;
		else
			e = this;
		return e;
	}
	
	/**
	 * When an exception is wrapped, its message replaces this one's.
	 */
	public String getMessage() {
		String msg = null;
		if(causeException != null)
			msg = causeException.getMessage();
		else
			msg = super.getMessage();
		return msg;
	}
}
