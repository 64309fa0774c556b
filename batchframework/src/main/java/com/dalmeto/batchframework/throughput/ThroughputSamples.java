/*
 * Holds the samples that are appended, then read and cleared in bulk. Every method is synchronized
 * on the instance, so a sampling thread and an adjusting thread can share it without interleaving
 * on the list.
 */
package com.dalmeto.batchframework.throughput;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;

import java.util.LinkedList;

/**
 *All the samples 
 */
public class ThroughputSamples
{
	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static IDWLLogger logger = DWLLoggerManager.getLogger(ThroughputSamples.class);

	private LinkedList<ThroughputSample> sampleList = new LinkedList<ThroughputSample>();

	public synchronized void add(int sentToOutput, int busySubmitters)
	{
		sampleList.add(new ThroughputSample(sentToOutput, busySubmitters));
	}

	public synchronized void clear()
	{
		sampleList.clear();
	}

	public synchronized float getThroughputInRecPerMinute()
	{
		if (logger.isFineEnabled())
		{
			logger.fine("throughput determined from " + sampleList.size() + " samples");
		}
 
		// A rate needs two points, so with fewer samples it reports 0.
		if (sampleList.size() < 2)
		{
			return 0.0f;
		}

		ThroughputSample first = sampleList.getFirst();
		ThroughputSample last = sampleList.getLast();
		// Only the first and last samples count: 100 records, then 400 three minutes later, give
		// 300 / 3 = 100 per minute.
		int recs = last.getProcessedRecords() - first.getProcessedRecords();
		float time = (last.getSampleTime() - first.getSampleTime()) / 1000.0f / 60.0f;
		return recs / time;
	}

	public synchronized float getAverageBusySubmitters()
	{
		if (logger.isFineEnabled())
		{
			logger.fine("busy consumers determined from " + sampleList.size() + " samples");
		}

		if (sampleList.isEmpty())
			return 0;
		
		int total = 0;
		for (ThroughputSample s: sampleList) 
		{
			total += s.getBusySubmitConsumers();
		}
	
		// Mean over all samples; for example, busy counts of 2, 3 and 5 give 10 / 3, about 3.33.
		return ((float) total)/sampleList.size();
	}
}
