package com.dalmeto.batchframework.throughput;

/**
 * A sample counting how many records have been processed and how many submit consumers are busy
 * at a particular time. 
 */

public class ThroughputSample
{

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	// Time the sample is taken
	private long sampleTime = System.currentTimeMillis();

	// Number of processed records as reported by the counter queue decorator
	// at sampleTime.
	int processedRecords;

	// Number of busy submit consumers.
	int busySubmitConsumers;

	/**
	 * The time is taken at construction, so a sample is stamped when ThroughputSamples.add creates
	 * it.
	 */
	public ThroughputSample(int processedRecords, int busySubmitConsumers)
	{
		// A cumulative count, so throughput comes from the difference between two samples.
		this.processedRecords = processedRecords;
		this.busySubmitConsumers = busySubmitConsumers;
	}
	/**
	 * Returns the busySubmitConsumers.
	 * @return int
	 */
	public int getBusySubmitConsumers()
	{
		return busySubmitConsumers;
	}

	/**
	 * Returns the processedRecords.
	 * @return int
	 */
	public int getProcessedRecords()
	{
		return processedRecords;
	}

	/**
	 * Returns the sampleTime.
	 * @return long
	 */
	public long getSampleTime()
	{
		return sampleTime;
	}

}
