package com.dalmeto.batchframework;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.exception.ConsumerException;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IConsumer;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Processor which queues up the messages that need to be processed
 */
public class Processor
{
	public static final String copyright    = "Licensed Materials -- Property of Example Corp\n" +
    "(c) Copyright Example Corp. 2003, 2011\n" + 
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private static final IDWLLogger logger =  DWLLoggerManager.getLogger(Processor.class);
	private volatile int numOfConsumers;
	private volatile int terminateBusyConsumers;//indicates the number of busy consumer to terminate. in setConsumers()
	private volatile int sequenceOfConsumers = 0;
	private Class<IConsumer> consumerClass;

	private static final String OUT_PROBLEM_OCCURRED = "Out_BatchController_ProblemOccurred";	

	private String name;
	private ConcurrentLinkedQueue<ConsumerHost> busyConsumerHosts;
	private ConcurrentLinkedQueue<ConsumerHost> idleConsumerHosts;
	private Queue<IMessage> inQueue;
	private IQueue outQueue;
	private Processor nextProcessor;
	private boolean stopAtCritical;	
	private boolean isBlockingQueue; 
	
	/**
	 * Construct the Processor
	 * @param name String - Name of the Processor
	 * @param consumerClassName String - Name of the consumer class to create instances of
	 * @param consumerNum int - Initial number of consumers
	 * @throws ConsumerException
	 */
	public Processor(String name, String consumerClassName, int consumerNum) throws ConsumerException
	{
		this(name, consumerClassName, consumerNum,true);
	}
	
	public Processor(String name, String consumerClassName, int consumerNum, boolean stopAtCritical) throws ConsumerException	{
		this.name = name;
		this.stopAtCritical = stopAtCritical;
		if (!this.stopAtCritical) {
		 	if (logger.isFineEnabled()) 
	    	{
				logger.fine( "GracefulShutDown has been configured" );
	    	}
		}
		
		try
		{
			// Unchecked cast. The class must implement IConsumer and have an accessible no-arg
			// constructor, because newInstance() is used in setConsumers.
			consumerClass = (Class<IConsumer>) Class.forName(consumerClassName);
		}
		catch (ClassNotFoundException ex)
		{
			throw new ConsumerException(ex);				
		}

		busyConsumerHosts = new ConcurrentLinkedQueue<ConsumerHost>();
		idleConsumerHosts = new ConcurrentLinkedQueue<ConsumerHost>();

		// initialize the inQueue
		initializeInQueue();
		
		// Set up the number of consumers
		setConsumers( consumerNum );
	}

	// Initializes the inQueue
	private void initializeInQueue()
	{
		int queueSize = BatchController.getController().getQueueSize();
		
		isBlockingQueue = BatchController.getController().isBlockingQueue();
		
		// check if boolean isBlockingQueue is true, if so, let's use a bounded queue, else use a non-bounded one
		if (isBlockingQueue)
		{
			// ArrayBlockingQueue rejects a capacity below 1, so queueSize must be positive when
			// blocking is on.
			inQueue = new ArrayBlockingQueue<IMessage>(queueSize);
		}
		else
		{
			inQueue = new ConcurrentLinkedQueue<IMessage>();
		}		
	}
	
	/**
	 * Gets the current stopAtCritical value
	 */
	public boolean getStopAtCriticalvalue() {
		return this.stopAtCritical;
	}
	
	/**
	 * Sets the nextProcessor, used for Consumer chaining
	 * @param nextProcessor Processor
	 */
	public void setNextProcessor( Processor nextProcessor )
	{
		this.nextProcessor = nextProcessor;
	}

	/**
	 * Sets the outQueue that receives the results of the last Processor
	 * @param outQueue IQueue
	 */
	public void setOutQueue( IQueue outQueue )
	{
		this.outQueue = outQueue;
	}

	/**
	 * Queue up a message for processing
	 * @param msg IMessage
	 */
	public void process( IMessage msg )
	{
		// Once shutdown has begun, the message is dropped without being queued.
		if( !BatchController.getController().isShuttingDown() ) {
			if (isBlockingQueue)
			{
				try
				{
					// add msg into in-Queue and blocks the thread until there is enough capacity to add
					((ArrayBlockingQueue<IMessage>)inQueue).put(msg);
				}
				catch (InterruptedException e)
				{
					// After an interrupt the message is not queued, but checkQueue still runs.
					e.printStackTrace();
				}
			}
			else
			{
				// add msg into in-Queue
				if(this.name.equalsIgnoreCase("Writer")){
					if (logger.isFineEnabled()) 
	    			{
						logger.fine( "Message Placed in Writer Queue:" + msg.getMessageID());
	    			}
				}
				inQueue.add( msg );
			}
			
			if (logger.isFineEnabled()) 
	    	{
	    		logger.fine( "The IN-QUEUE (isBlockingQueue=" + this.isBlockingQueue + ") SIZE IS: " + inQueue.size()); 
	    		if(this.name.equalsIgnoreCase("Writer")){
	    			logger.fine( "Message Placed in Writer Queue:" + msg.getMessageID());
	    		}
	    	}
			
			checkQueue();		
		}
	}

	/**
	 * Checks to see if there are messages in the inQueue and if there are consumers
	 * available then the consumers will process the messages, moving busy consumers into
	 * the busy collection at the same time
	 */
	private void checkQueue()
	{
		if (logger.isFineEnabled()) 
    	{
			logger.fine( "starting Processor.checkQueue: name = " + this.name
						+ ", inQueue size = " + this.inQueue.size()
						+ ", idleQueue size = "+ this.idleConsumerHosts.size());
    	}
		ConsumerHost host = null;
		IMessage msg = null;
		synchronized(this)
		{
			// Each pass pairs one queued message with one idle host. The idle-to-busy move happens
			// under the same lock that consumerFree uses, so the two never interleave.
			while( (!BatchController.getController().isShuttingDown() || !stopAtCritical ) &&
					(this.inQueue.peek() != null) && (this.idleConsumerHosts.peek() != null ))
			{
				//The host becomes busy
				host = idleConsumerHosts.remove();
				busyConsumerHosts.add( host );
	
				//The message to process
				msg = this.inQueue.remove();
				// process() only stores the message and releases a permit, so holding the lock
				// here does not wait for consumption.
				host.process( msg );
			}
		}
	}

	/**
	 * Gets the number of busy consumers
	 * @return int
	 */
	public int getBusyConsumersCount()
	{
		return busyConsumerHosts.size();
	}

	/**
	 * Gets the size of the input queue
	 * @return int
	 */
	public int getInputQueueSize()
	{
		return inQueue.size();
	}

	/**
	 * Sets the desired number of consumers
	 * @param newNumberOfConsumers int
	 */
	public synchronized void setConsumers( int newNumberOfConsumers )
	{
		if( newNumberOfConsumers != numOfConsumers)
		{
			if (logger.isFineEnabled()) {
				logger.fine( "Changing number of consumers for '" + name + "' from " + numOfConsumers + " to " + newNumberOfConsumers );
			}			
		}
		
		// Idle hosts are terminated first. The remainder is recorded in terminateBusyConsumers and
		// taken as busy hosts finish. For example, with 5 consumers, 2 idle and a target of 1, the
		// 2 idle hosts stop, leaving numOfConsumers at 3 and terminateBusyConsumers at 2.
		if(  newNumberOfConsumers < numOfConsumers )
		{
			// Less consumers are to be used, so need to terminate
			while ( numOfConsumers > newNumberOfConsumers )
			{
				// Remove Consumers from the idle queue
				ConsumerHost host = idleConsumerHosts.poll();
				if( host == null )
					break;   // All the consumers are busy

				host.terminate();
				numOfConsumers--;
			}

			// If we still have some consumers to terminate, then we will do it
			// as we release them
			terminateBusyConsumers = numOfConsumers - newNumberOfConsumers;
			if( terminateBusyConsumers > 0 ) {
				if (logger.isFineEnabled()) {
					logger.fine( "Processor '" + name + "' will release the next " + 
							terminateBusyConsumers + " busy consumers to complete" );
				}
			}
		}
		else
		{
			// Growing, or keeping the same count, cancels any pending terminations of busy hosts.
			terminateBusyConsumers = 0;

			// More consumer are to be added.  Just create them and put them
			// on the idle queue
			while ( numOfConsumers < newNumberOfConsumers )
			{
				IConsumer consumer;

				try
				{
					consumer = consumerClass.newInstance();
				}
				catch (IllegalAccessException ex)
				{
					throw new IllegalStateException( ex );
				}
				catch (InstantiationException ex)
				{
					throw new IllegalStateException( ex );
				}
				consumer.setExceptionListener( BatchController.getController() );

				// The sequence never goes down, so host names stay unique after shrinking and
				// growing again, e.g. "Processor Writer #3".
				String hostName = "Processor " + this.name + " #" + sequenceOfConsumers++;
				ConsumerHost ch = new ConsumerHost( hostName, this, consumer );
				// Started before it goes idle. The thread waits on its semaphore until checkQueue
				// hands it a message.
				ch.start();
				idleConsumerHosts.add(ch);
				numOfConsumers++;
			}

			// Check the queue to make sure if there are still messages to process
			checkQueue();
		}
	}

	/**
	 * ConsumerHost call in when it has completed processing a message
	 * @param host ConsumerHost
	 */
	public void completed( ConsumerHost host, IMessage result )
	{
		// Only the last processor in the chain writes results to outQueue.
		if (this.nextProcessor != null) {
			// forward the request to the nextProcessor.
			nextProcessor.process(result);
		} else {
			try {
				outQueue.add( result );
	
			} catch (QueueException ex) {
				if (logger.isErrorEnabled()) {
					logger.error(ex.getLocalizedMessage());
				}
				System.out.println(ResourceBundleHelper.resolve(
								"com.dalmeto.batchframework.nl.BatchControllerStrings", OUT_PROBLEM_OCCURRED,
						new Object[] { ex.getLocalizedMessage() }, null, false));
			}
		}
		// Freed only after forwarding. If the next processor's bounded queue is full, put() blocks
		// here and this host stays busy.
		consumerFree(host);
	}

	/**
	 *  ConsumerHost call in when processing a message has failed
	 * @param host ConsumerHost
	 */
	public void failed( ConsumerHost host )
	{
		// The failed message is not requeued.
		consumerFree(	host );
	}

	/**
	 * Consumer is now free make it idle so it can process a message, if available.
	 * If it is supposed to be terminated, then terminate it now.
	 * @param host
	 */
	private void consumerFree(ConsumerHost host)
	{
		// Read outside the lock and checked again inside the else branch before any host is
		// terminated.
		if (terminateBusyConsumers <= 0)
		{
			IMessage msg;	
			synchronized (this)
			{
				// Check to make sure there isn't a message to process
				msg = inQueue.poll();
				if (msg == null)
				{
					//no messages
					// n.b. terminateBusyConsumers will be 0.
					busyConsumerHosts.remove(host);
					idleConsumerHosts.add(host);
					return;
				}
			}
			
			// BatchController is not in shutdown, process the message
			// or stopAtCritical is false 
			if ( msg != null )
			{
				// During shutdown with stopAtCritical set, the polled message is not processed.
				if (!BatchController.getController().isShuttingDown() || stopAtCritical==false )
				{
					//A message was found, process it using the same consumer
					host.process(msg);
				}
			}
		}
		else
		{
			// Decrement to-terminate busy consumers
			synchronized (this)
			{
				// The host is terminated instead of returning to idle, and the counts shrink by
				// one.
				if( terminateBusyConsumers > 0 )
				{
					busyConsumerHosts.remove( host );
					host.terminate();
					numOfConsumers--;
					terminateBusyConsumers--;
					if( logger.isFineEnabled() ) {
						logger.fine( "Processor '" + name + "' terminated consumer. " + 
							terminateBusyConsumers + " still to terminate." );
					}					

				}
				else
				{
					// setConsumers cancelled the terminations meanwhile, so the host goes back to
					// idle and takes a waiting message, if any.
					busyConsumerHosts.remove( host );
					idleConsumerHosts.add( host );
					checkQueue();
				}
			}
		}
	}

	 /**
	  * Returns a String for the Processor along with the specified message
	  * @param msg IMessage
	  * @return String
	  */
	public String toString( IMessage msg )
     {
     	StringBuffer sb = new StringBuffer()
                         .append( "name = " )
                         .append( name )
                         .append( ", inQueue size =" )
                         .append( inQueue.size() );
        
         // Only the Writer processor's string includes the message content.
         if( name.equals( "Writer" ) )
         {
         	sb.append(", msg content = ")
         	.append( msg.getMessageContent());		
         }         
		
		sb.append(", idle size=").append( idleConsumerHosts.size() )
         .append( ", consumerClass = ")
         .append(consumerClass.getName().substring(consumerClass.getName().lastIndexOf(".") + 1));

         return sb.toString();
     }

	/**
	 * Name of the processor
	 * @return String
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the stopAtCritical value 
	 */
	public void setStopAtCritical(boolean bStopAtCritical) {
		this.stopAtCritical = bStopAtCritical;
	}	
	
	/**
	 * Gets the stopAtCritical value 
	 */
	public boolean getStopAtCritical() {
		return this.stopAtCritical;
	}
	
}
