/*
 * Raises the submit processor's consumer count while throughput keeps improving. start schedules a
 * daemon timer task that first runs after ten minutes and then every adjustPeriodMinutes. Each run
 * reads records per minute and the average number of busy submitters from the shared
 * ThroughputSamples, and clears them at the end so the next run measures only its own period. When
 * no cap applies or throughput is below maximumThroughput, and throughput beats the level behind
 * the last increase by more than 1%, the consumer count becomes the average busy count plus two,
 * bounded by the input queue size. This happens only if the queue is blocking or enough heap is
 * free.
 */
package com.dalmeto.batchframework.throughput;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.BatchController;
import com.dalmeto.batchframework.Processor;
import com.dalmeto.batchframework.configuration.BatchProperties;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates new submit consumers when the throughput has improved.
 */
public class ThroughputAdjuster
{

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static IDWLLogger logger = DWLLoggerManager.getLogger(ThroughputAdjuster.class);

	private Processor submitProcessor;
	private ThroughputSamples samples;
	private int adjustPeriodMinutes;
	private int maximumThroughput;

	/**
	 * Throughput at the last increase. Starting at 0 lets any positive first reading trigger an
	 * increase.
	 */
	private float previousThroughput = 0;
	
	private boolean isBlockingQueue = false;

	private static final int CONSUMER_INCREASE_NUM = 2;
	// Constants used for memory threshold check
	private static final String SUSPEND_KEY = "suspendReadOnMemory";
	private static final double DELTA = 0.01;

	public ThroughputAdjuster(
		Processor submitProcessor,
		ThroughputSamples samples,
		int adjustPeriodMinutes,
		int maximumThroughput)
	{
		this.submitProcessor = submitProcessor;
		this.samples = samples;
		this.adjustPeriodMinutes = adjustPeriodMinutes;
		this.maximumThroughput = maximumThroughput;

		if (logger.isFineEnabled())
		{
			logger.fine("Adjusting throughput every " + adjustPeriodMinutes + " minutes");
		}
		// Read once at construction; every later run uses this cached value.
		isBlockingQueue = BatchController.getController().isBlockingQueue();
	}

	public void start()
	{
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				float throughput = samples.getThroughputInRecPerMinute();
				float avgBusyConsumers = samples.getAverageBusySubmitters();

				if (logger.isFineEnabled())
				{
					logger.fine(
						"Current throughput: "
							+ throughput
							+ " record per minute"
							+ "  Previous throughput: "
							+ previousThroughput
							+ " record per minute"
							+ "   avg busy consumers: "
							+ avgBusyConsumers);
					logger.fine("maximumThroughput is " + maximumThroughput);
				}

				// A cap of 0 means unlimited. A negative cap matches neither branch, so no
				// adjustment happens, though the samples are still cleared.
				if (maximumThroughput == 0
					|| (maximumThroughput > 0 && throughput < maximumThroughput))
				{

					if (logger.isFineEnabled()){
						logger.fine("before auto adjust");
					}
					
					// DELTA demands more than a 1% gain: with a previous 1000 records per minute,
					// 1005 is not enough but 1020 is.
					if (throughput > previousThroughput * (1 + DELTA))
					{
						if (logger.isFineEnabled()){
							logger.fine("enter auto adjust");
						}

						// Throughput has in increased above a certain threshold. 
						// Therefore, increase the consumers
						if(isBlockingQueue || canIncreaseSubmitters()){
							// Without a blocking queue, only increase the number of consumers if there is enough memory to do so
							int maxConsumers = submitProcessor.getInputQueueSize();
							// A queue size of 0 or less is raised to 1, so at least one consumer
							// remains.
							if(maxConsumers<1) {
								maxConsumers = 1;
							}
							// The average is truncated before two are added: an average of 3.7
							// busy gives 5, which is cut to 4 if the queue size is 4.
							int estimatedNewNumberOfConsumers = (int) avgBusyConsumers
							+ CONSUMER_INCREASE_NUM;

							if (estimatedNewNumberOfConsumers > maxConsumers)
								estimatedNewNumberOfConsumers = maxConsumers;

							if (logger.isFineEnabled())
								logger.fine(
									", queue size:"
										+ maxConsumers
										+ ", new number of consumers:"
										+ estimatedNewNumberOfConsumers);

							submitProcessor.setConsumers(estimatedNewNumberOfConsumers);
							// Updated only when consumers are set, so later runs compare against
							// the throughput that caused the last increase.
							previousThroughput = throughput;
							
						} else 
						{
							if (logger.isFineEnabled())
								logger.fine("memory is too low to add new consumer");
						}
					}
				}

				samples.clear();
				if (logger.isFineEnabled())
				{
					logger.fine("Finished adjustment for throughput");
				}
			}
			
			private boolean canIncreaseSubmitters() 
			{
				System.out.println(".canIncreaseSubmitters() ....");
				int suspendPercent = 20;
				try {
					// Any failure reading the property leaves the threshold at 20 percent free
					// heap.
					suspendPercent = (BatchProperties.getIntProperty(null,SUSPEND_KEY));
				} catch (Exception e) {
					suspendPercent = 20;
				}
				
				if (logger.isFineEnabled()){
					logger.fine("suspendPercent is " + suspendPercent);
				}

				MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
				MemoryUsage mu = mbean.getHeapMemoryUsage();
				// Integer arithmetic: 700 MB used of a 1000 MB maximum gives 100 - 70 = 30 percent
				// free, which passes the default threshold of 20.
				long percent_free = 100 - (mu.getUsed() * 100) / mu.getMax();		
				
				if (logger.isFineEnabled()){
					logger.fine("free memory is : " + (mu.getMax() - mu.getUsed()) + " bytes" + 
							"  totoal memory is: " + mu.getMax() + " bytes");
				}
				
				return percent_free > suspendPercent;
				
			}
		};
		// Wait 10 minutes before first adjustment
		timer.schedule(task, 10 * 60 * 1000, adjustPeriodMinutes * 60 * 1000);
	}
}
