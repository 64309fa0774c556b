package com.dalmeto.batchframework.interfaces;

/**
 * Interface defines the mandatory methods that the consumer must
 * provide for users of the batch suite. Note that the life cycle
 * of a consumer will be as follows:
 * 1) instantiate the consumer once i.e. by calling the default
 *    no-args constructor
 * 2) call the setExceptionListener() method 1 time
 * 3) call the method consume() for each message being fed through
 *    the consumer
 *    
 */

public interface IConsumer {
    /**
     * As an interface field, this constant is implicitly public, static and final. Every consumer
     * class inherits it, so a field of the same name in an implementation hides it.
     */
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    /**
    * Consumes a message
    */
    public IMessage consume(IMessage msg) throws Exception;

    /**
    * Sets a reference to an ExceptionListener which is invoked when any
    * exceptions/errors occur
    * 
    * reference to ExceptionListener 
    */
    public void setExceptionListener(IExceptionListener listener);
}
