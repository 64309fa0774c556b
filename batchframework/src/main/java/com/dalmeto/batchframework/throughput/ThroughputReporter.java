/*
 * Periodically logs the rate at which messages were added to the counting queue. start schedules a
 * daemon timer task that runs at once and then every reportPeriodMinutes. Each run compares the
 * decorator's running add count and the clock with the values saved by the previous run. It logs
 * the difference as records per minute through a localized message.
 */
package com.dalmeto.batchframework.throughput;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
* Logs to a  user message (INFO) the throughput (rec/min) every X minutes.
*/
public class ThroughputReporter
{
	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static IDWLLogger logger = DWLLoggerManager.getLogger(ThroughputReporter.class);

	private final static String THROUGHPUT_REPORT = "Throughput_Report"; //$NON-NLS-1$

	private CountingQueueDecorator counter;
	private int reportPeriodMinutes;

	private long lastTimeMs;
	private int lastCount;

	public ThroughputReporter(int reportPeriodMinutes, CountingQueueDecorator counter)
	{
		this.counter = counter;
		this.reportPeriodMinutes = reportPeriodMinutes;
	}

	public void start()
	{
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				long curTimeMs = System.currentTimeMillis();
				int curCount = counter.getAddedCount();

				// First report time, don't write message
				if (lastTimeMs != 0)
				{
					int recs = curCount - lastCount;
					// Elapsed milliseconds are converted to minutes: 300000 ms is 5 minutes, so
					// 600 added records report 120 per minute.
					float time = (curTimeMs - lastTimeMs) / 1000.0f / 60.0f;
					float throughput = recs / time;
					
					if (logger.isInfoEnabled())
					{
						logger.info(
								ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", //$NON-NLS-1$
										THROUGHPUT_REPORT,
										new Object[] { Float.valueOf(throughput) }));
					}
				}

				// Saved on every run, including the first, which only sets the baseline because
				// lastTimeMs is still 0 at that point.
				lastCount = curCount;
				lastTimeMs = curTimeMs;
			}
		};

		timer.schedule(task, 0, reportPeriodMinutes * 60 * 1000);
	}
}
