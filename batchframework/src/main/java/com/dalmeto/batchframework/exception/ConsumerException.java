package com.dalmeto.batchframework.exception;

/**
 * This exception is thrown by the consumers for any error or exception 
 * that occurs during the consumption of a message. 
 */
public class ConsumerException extends Exception {
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    /**
     * When set, this wrapped exception supplies both getMessage() and getCausedByException(). It
     * is not passed to the superclass, so the standard getCause() does not see it.
     */
    private Exception causeException;

    /**
    * This is the default constructor
    */
    public ConsumerException() {
    }

    /**
    * This constructor can be used to wrap an exception inside
    * @param Exception - cause exception to be wrapped
    */
    public ConsumerException(Exception ex) {
        causeException = ex;
    }

    /**
    * This constructor allows the exception to be initialised with a message
    *
    * @param String - message
    */
    public ConsumerException(String msg) {
        super(msg);
    }

    /**
    * method to return the root exception being wrapped, 
    * or the base exception if there is no wrapped exception
    * 
    * @return Exception
    */
    public Exception getCausedByException() {
        // Never returns null. With nothing wrapped, this exception itself is returned, so callers
        // can always log the result.
        if (causeException != null){ 
            return causeException;
        } else
            return this;
    }


    /**
    * Get the error message from the wrapped, if present, else send the error message
    * 
    * @return String
    */
    @Override
	public String getMessage() {
        // A wrapper built from an exception reports that exception's message, which may itself be
        // null. The message constructor only applies when nothing is wrapped.
        if (causeException != null){
            return causeException.getMessage();
        }
        else
            return super.getMessage();
    }
}
