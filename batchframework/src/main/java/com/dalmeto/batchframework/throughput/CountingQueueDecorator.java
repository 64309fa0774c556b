package com.dalmeto.batchframework.throughput;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;

/**
 * Counts how many messages there are added to the wrapped queue.
 * Can be used as a quick 'progressthermometer' when the amount of records to process is unknown.
 * Keep in mind that the Throughput Monitor only looks at the number of messages which were placed in
 * outputQueue, not input queue.
 */
public class CountingQueueDecorator implements IQueue 
{

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private IQueue wrappedQueue;
	/**
	 * A running total since construction: remove, clear and open never lower it, so it is not the
	 * current queue size.
	 */
	private int addedCount;

	/**
	 * Every call except add is passed straight to the wrapped queue.
	 */
	public CountingQueueDecorator(IQueue wrappedQueue)
	{
		this.wrappedQueue = wrappedQueue;
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#add(com.dalmeto.batchframework.interfaces.IMessage)
	*/
	public void add(IMessage msg) throws QueueException
	{
		wrappedQueue.add(msg);
		// Counted only after the wrapped add returns, so an add that throws is not counted.
		addedCount++;
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#clear()
	*/
	public void clear()
	{
		wrappedQueue.clear();
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#close()
	*/
	public void close() throws QueueException
	{
		wrappedQueue.close();
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#isEmpty()
	*/
	public boolean isEmpty()
	{
		return wrappedQueue.isEmpty();
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#open(java.lang.String)
	*/
	public boolean open(String urlPath) throws QueueException
	{
		return wrappedQueue.open(urlPath);
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#remove()
	*/
	public IMessage remove() throws QueueException
	{
		return wrappedQueue.remove();
	}

	/**
	* @see com.dalmeto.batchframework.interfaces.IQueue#size()
	*/
	public int size()
	{
		return wrappedQueue.size();
	}

	/**
	 * Counts the adds to another queue from now on, keeping the running total.
	 */
	public void setWrappedQueue(IQueue wrappedQueue)
	{
		this.wrappedQueue = wrappedQueue;
	}

	/**
	 * Cumulative number of successful adds, read by the reporter and the sampler.
	 */
	public int getAddedCount()
	{
		return addedCount;
	}

}
