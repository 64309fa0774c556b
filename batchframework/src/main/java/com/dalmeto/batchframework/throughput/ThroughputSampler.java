package com.dalmeto.batchframework.throughput;

import com.dalmeto.batchframework.Processor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * At sample times samples are stored containing the number of processed records so far and the
 * number of busy consumers 
 */
public class ThroughputSampler
{

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private Processor submitProcessor;
	private CountingQueueDecorator queueForOutput;
	private ThroughputSamples samples;
	private int samplePeriodSeconds;

	public ThroughputSampler(
		Processor submitProcessor,
		CountingQueueDecorator queueForOutput,
		ThroughputSamples samples,
		int samplePeriodSeconds)
	{

		this.submitProcessor = submitProcessor;
		this.queueForOutput = queueForOutput;
		this.samples = samples;
		this.samplePeriodSeconds = samplePeriodSeconds;
	}

	public void start()
	{
		Timer timer = new Timer(true);

		TimerTask task = new TimerTask()
		{
			public void run()
			{
				// Cumulative count of adds to the output queue, not a per-period number.
				int sentToOutput = queueForOutput.getAddedCount();

				int busySubmitters;
				// With no processor every sample records 0 busy, so the average busy count is 0.
				if (submitProcessor == null)
						//No busy submitters if parse phase submitters are not monitored...
				{
					busySubmitters = 0;
				}
				else
				{
					busySubmitters = submitProcessor.getBusyConsumersCount();
				}

				samples.add(sentToOutput, busySubmitters);
			}
		};

		// The first sample is taken at 9 minutes, one minute before the adjuster first runs at 10
		// minutes; the period is in milliseconds.
		timer.schedule(task, (long) 9 * 60 * 1000, samplePeriodSeconds * 1000);
	}
}
