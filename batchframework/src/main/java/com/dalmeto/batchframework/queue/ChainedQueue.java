package com.dalmeto.batchframework.queue;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;

/**
 * This abstract class is the super class for any chained queue implementation
 */
public abstract class ChainedQueue implements IQueue
{
    public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2006, 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";
    
    /**
     * Null ends the chain, and add() then stops after this queue.
     */
    protected IQueue nextQueue = null;

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#isEmpty()
	 */
	public boolean isEmpty()
    {
        // A base chained queue never reports empty and holds nothing. remove() gives null and
        // size() gives 0 unless a subclass overrides them.
        return false;
    }

    /**
	 * Sets the queue that every added message is passed on to
	 */
	public void setNextQueue(IQueue next)
    {
        nextQueue = next;
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#add(com.dalmeto.batchframework.interfaces.IMessage)
	 */
	public void add(IMessage msg) throws QueueException {
        // This queue handles the message first. If addMessage throws, later queues in the chain
        // never see the message.
        addMessage(msg);
        if (nextQueue != null){
            nextQueue.add(msg);
        }
    }
    
    /**
	 * Handles the message in this queue before it is passed on to the next queue
	 */
	public void addMessage(IMessage msg) throws QueueException {
        
    }    
    
    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#clear()
	 */
	public void clear(){}

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#close()
	 */
	public void close() throws QueueException{}

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#open(java.lang.String)
	 */
	public boolean open(String arg) throws QueueException
    {
        // False means not opened. Subclasses that write to a file override this.
        return false;
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#remove()
	 */
	public IMessage remove() throws QueueException {
        return null;
    }

    /* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#size()
	 */
	public int size() {
        return 0;
    }

}
