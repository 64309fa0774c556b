package com.dalmeto.batchframework.interfaces;

/**
 * This interface defines the mandatory methods that the message
 * object must provide for users of the batch suite.
 */

public interface IMessage {
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    /**
    * Returns the message id
    * 
    * @return Object message ID
    */  
    public Object getMessageID();

    /**
    * Returns the message content
    * 
    * @return Object message content
    */  
    public Object getMessageContent();

    /**
    * Sets the message content
    * 
    * @param Object message content
    */  
    public void setMessageContent(Object msg);


    /**
     * In the shown writers, a message marked not valid is always written, whatever its completed
     * flag.
     */
    public void setValid(boolean valid);


    public boolean isValid();

    /**
     * This sets the completed flag. FileWriterQueue writes a message that is completed or not
     * valid.
     */
    public void setCompleted(boolean valid);


    public boolean isCompleted();
}
