package com.dalmeto.batchframework.interfaces;

/**
 * This interface defines the basic methods expected to be implemented 
 * by the users for dealing with exceptions and errors encountered during
 * the batch process
 */
public interface IExceptionListener {
    /**
     * As an interface field, this constant is implicitly public, static and final. Every listener
     * implementation inherits it. Both listener methods return a boolean, and this interface
     * itself attaches no meaning to that value.
     */
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";
    /**
    * This listener method is invoked when an exception occurs anywhere within
    * the batch processor. Note that this method must be re-entrant.
    * 
    * @param Exception         The exception that occured
    * @param message           Any textual message that identifies the context in which the exception occurred
    * @param contextObject     An object reference which might aid the exception processor to take further action
    */
    public boolean exceptionOccurred(Exception exception, String message, Object contextObject);

    /**
    * This listener is invoked when a critical error occurs within the batch processor that
    * necessitates driver exit. Note that the equivalent exception method (exceptionOccurred())
    * is not invoked in this case since the batch driver will be exiting immediately.
    * 
    * @param Throwable   The exception/error that occurred
    * @param message     Any textual message that identifies the context in which the error occurred
    */
    public boolean criticalErrorOccurred(Throwable throwable, String message);
}
