package com.dalmeto.batchframework;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;

/**
 * Implements a synchronizer w/ optional time out such that after IQueue.add()
 * is called, the primer can wait for the underlying queue to be filled to a
 * predefined "prime" and optional time out, whichever comes first.
 * Consequently, if the underlying queue is primed and the caller calls
 * IQueue.remove(), this class can notify the waiter to wakeup if the underlying
 * queue is emptied by calling IQueue.remove()
 */
public class QueuePrimer implements IQueue
{
private static final IDWLLogger logger  = DWLLoggerManager.getLogger(QueuePrimer.class);
	private IQueue  _queue;
	private String  _name;
	private int     prime;
	private int     timeout;
	private boolean shutdown;		 // Is the queue shutdown???
	/**
	 * This object guards all waits and notifies, including the wait in waitUntilEmpty.
	 */
	private Object  lock = new Object(); // Synchronization
	
	/**
	 * Constructs the QueuePrimer 
	 * @param a_name The name of the primer
	 * @param a_queue The underlying queue
	 * @param a_prime The prime #
	 * @param a_timeout The timeout in ms
	 */
	public QueuePrimer( String 	a_name, 
											IQueue a_queue, 
											int 		 a_prime,
											int			 a_timeout )
	{
		_name   = a_name;
		_queue  = a_queue;
		prime   = a_prime;
		timeout = a_timeout;
		shutdown = false;
	}

	/**
	 * Notify if underlying queue is empty.
	 */
	private void notifyIfEmpty()
	{
		synchronized( lock ) 
		{
			if( isEmpty() ) 
				lock.notifyAll();
		}	
	}
	
	/**
	 * Loops while the underlying queue size does not reach the desired
	 * low mark or time out permit.
	 * @param low low mark
	 * @param msec time out, 0 waits without limit
	 */
	public boolean waitUntilAtLeast( int low, long msec ) 
		throws InterruptedException
	{
		synchronized( lock ) 
		{
			size();

			// A zero timeout waits with no limit, or until shutdown. It relies on add() notifying
			// after every message.
			if( msec == 0L ) {
				while( !shutdown && size() < low ) 
				{
					if (logger.isFineEnabled())
					{
						logger.fine(_name + "Wait as size is : " + size() );
					}
					lock.wait();
				}
				return !shutdown;
			}
			// The remaining time is recomputed after each wake, so early wakeups do not lengthen
			// the total. With msec 500 and a wake after 200 ms, at most about 300 ms more are
			// waited.
			long deadline = System.currentTimeMillis() + msec;
			long millis   = msec;
			while( size() < low && millis > 0L ) 
			{
				lock.wait( millis );
				millis = deadline - System.currentTimeMillis();
			}
		}
		// The size is read again here, so the result reflects the queue after the wait ended.
		return size() >= low;
	}

	/**
	 * Wait until the underlying queue has primed, ie reaches the prime amount
	 * @return boolean true = primed, false otherwise
	 * @exception InterruptedException
	 */
	public boolean waitUntilPrimed() throws InterruptedException
	{
		if (logger.isFineEnabled())
		{
			logger.fine(_name + " waitUntilPrimed (" + prime + ", " + timeout + ") ... ");
		}
		long t0 = System.currentTimeMillis();
		boolean retVal = waitUntilAtLeast( prime, timeout );
		long t1 = System.currentTimeMillis();
		if (logger.isFineEnabled())
		{
			logger.fine(_name + " waited for " + (t1-t0) + " ms, retVal=" + retVal);
		}
		return retVal;
	}

	/**
	 * Waits until the queue is empty
	 * @return int The size of the queue or 0, hopefully
	 */
	public int waitUntilEmpty() throws InterruptedException, QueueException
	{
		long ct0 = System.currentTimeMillis();
		synchronized( lock ) 
		{
			while( !isEmpty() ) 
			{
				// The bounded wait rechecks emptiness every 2 s even if no notify arrives.
				lock.wait( 2000L );
			}
		}
		long ct1 = System.currentTimeMillis();
		if (logger.isFineEnabled())
		{
			logger.fine(_name + " waited for " + (ct1-ct0) + " ms + ");
		}
		return size();
	}

	/**
	 * Used for debugging
	 * @return String
	 * @see Object
	 */
	public String toString() 
	{
		return _name + " [value=" + prime + "]";
	}


	/**
	 * @see IQueue#add(IMessage)
	 */
	public void add( IMessage a_message ) throws QueueException
	{
		_queue.add( a_message );

		// message added to queue so notify a waiter in case underlying
		// queue has primed and there is someone waiting for that to happen ...
		synchronized (lock) 
		{
			// Every waiter is woken, as one waiting in waitUntilEmpty may share the lock.
			lock.notifyAll();
		}
	}

	/**
	 * @see IQueue#remove()
	 */
	public IMessage remove() throws QueueException
	{
		IMessage theMessage = null;
		// After shutdown, remove() returns null and isEmpty() reports true without touching the
		// wrapped queue.
		if( !shutdown ) 
		{
			theMessage = _queue.remove();
		} 
		// Notifies after each removal so that waiters in waitUntilEmpty wake once the last message
		// is taken.
		notifyIfEmpty();
		return theMessage;
	}

	/**
	 * Check if underlying queue is empty
	 * @see IQueue#isEmpty()
	 */
	public boolean isEmpty()
	{
		boolean isEmpty = true;
		if( !shutdown ) 
		{
			isEmpty = _queue.isEmpty();
		}
		return isEmpty;
	}

	/**
	 * @see IQueue#open(String)
	 */
	public boolean open( String a_data ) throws QueueException
	{
		return _queue.open( a_data );
	}

	/**
	 * @see IQueue#clear()
	 */
	public void clear()
	{
		_queue.clear();
	}

	/**
	 * @see IQueue#size()
	 */
	public int size() 
	{
		return _queue.size();
	}

	/**
	 * @see IQueue#close()
	 */
	public void close() 
	{
	}

	/**
	 * @see IQueue#shutdown()
	 */
	public void shutdown()
	{
		// The flag is set before clearing, so waiters woken by notifyIfEmpty see an empty queue.
		shutdown = true;
		clear();
		notifyIfEmpty();
	}

	/**
	 * @see IQueue#getName()
	 */
	public java.lang.String getName() 
	{
		return _name;
	}
}
