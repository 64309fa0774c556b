package com.dalmeto.batchframework.interfaces;

import com.dalmeto.batchframework.exception.QueueException;

/**
 * This interface defines the methods that the producer/consumer
 * queue must implement.
 */
public interface IQueue {
    /**
     * In the shown implementations, isEmpty() turns true only after clear() or a read past the
     * end. remove() may return null instead of throwing, and size() counts messages handled, not
     * messages held.
     */
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";

    /**
    * Returns if the queue is empty or not
    * 
    * @return boolean true if queue is empty or false
    */
    public boolean isEmpty();

    /**
    * Clears the queue
    */
    public void clear();

    /**
    * Returns size of queue
    */
    public int size();

    /**
    * Adds the given message to the queue
    * 
    * @param IMessage message to be added
    * @exception QueueException
    */
    public void add(IMessage msg) throws QueueException;

    /**
    * Removes and returns the message at the first of the queue
    * 
    * @return IMessage
    * @exception QueueException
    */
    public IMessage remove() throws QueueException;

    /**
    * Opens the queue
    * 
    * @param path path of queue
    * @return boolean true if successful
    * @exception QueueException
    */
    public boolean open(String path) throws QueueException;


    /**
    * Closes the queue
    * 
    * @exception QueueException
    */
    public void close() throws QueueException;
}
