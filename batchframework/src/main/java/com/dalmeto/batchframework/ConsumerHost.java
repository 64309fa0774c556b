package com.dalmeto.batchframework;

import com.dalmeto.batchframework.interfaces.IConsumer;
import com.dalmeto.batchframework.interfaces.IMessage;

import java.util.concurrent.Semaphore;

/**
 * Hosts a Consumer class that runs asynchronously.  Passes IMessages to the Consumer
 * implementation and notifies the Processor when the Consumer has consumed
 */
public class ConsumerHost
{
	public static final String copyright    = "Licensed Materials -- Property of Example Corp\n" +
    "(c) Copyright Example Corp. 2003, 2011\n" + 
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	private boolean terminate;
	private IMessage taskMessage;
	private Semaphore taskReady;

	private String name;
	private Thread thread;
	private Processor processor;
	private IConsumer consumer;

	/**
	 * Construct the consumer host
	 * @param name String
	 * @param processor Processor
	 * @param consumer IConsumer
	 */
	public ConsumerHost(String name, Processor processor, IConsumer consumer)
	{
		this.name = name;
		this.processor = processor;
		this.consumer = consumer;

		thread = new Thread() {
			public void run()
			{
				ConsumerHost.this.run();
			}
		};

		thread.setPriority(Thread.MIN_PRIORITY);
		// Daemon, so idle consumer threads waiting on the semaphore do not keep the JVM alive.
		thread.setDaemon( true );
		thread.setName( name );

		// Starts with no permits, so run() blocks until process() or terminate() releases one.
		taskReady = new Semaphore(0);
	}

	/**
	 * Starts the thread.
	 */
	public void start()
	{
		thread.start();
	}

	/**
	 * Terminates the thread.
	 */
	public void terminate()
	{
		// Wake the thread so it sees the terminate flag
		terminate = true;
		taskReady.release();
	}

	/**
	 * Process the message
	 * @param msg IMessage
	 */
	public void process(IMessage msg)
	{
		taskMessage = msg;
		taskReady.release();
	}


	/**
	 * This is the thread execution method.  Waits for a message and consumes it
	 */
	private void run()
	{
		while (!terminate)
		{
			try
			{
				taskReady.acquire();
			}
			catch (InterruptedException ex)
			{
				// An interrupt just loops back and rechecks the terminate flag.
				continue;
			}

			// Checked again after waking, so a permit released by terminate() is not treated as a
			// message.
			if (terminate) continue;
			
			IMessage msg = taskMessage;
			taskMessage = null;

			boolean success = false;
			IMessage result = null;

			try
			{
				result = consumer.consume(msg);
				success = true;
			}
			catch( Throwable ex )
			{
				// Any Throwable, Errors included, is reported to the controller. failed() then
				// frees the host, and the thread keeps running.
				BatchController.getController().criticalErrorOccurred( ex, name );
			}

			if (success)
			{
				processor.completed( this, result );
			}
			else
			{
				processor.failed( this );
			}
		}
	}

    public String toString()
    {
    	String consumerName = consumer.getClass().getName();
        StringBuffer sb = new StringBuffer()
            	.append( "name = " )
            	.append( name )
            	.append( ", consumer = " )
            	.append( consumerName.substring(consumerName.lastIndexOf(".") + 1) );
        return sb.toString();
    }
}
