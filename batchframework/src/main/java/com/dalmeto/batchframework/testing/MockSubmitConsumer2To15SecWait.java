/*
 * Test consumer that sleeps a random whole number of seconds for a valid message, then sets its
 * content to "OK" and marks it completed. Invalid messages pass through unchanged.
 */
package com.dalmeto.batchframework.testing;

import com.dalmeto.batchframework.consumers.Consumer;
import com.dalmeto.batchframework.interfaces.IMessage;

/**
 * After receiving this message, it immediately waits a random time between 2 and 15 seconds, 
 * and sets messageContent to OK
 * 
 */
public class MockSubmitConsumer2To15SecWait extends Consumer
{

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private java.util.Random delayGenerator = new java.util.Random();

	/**
	* @see com.dalmeto.batchframework.consumers.Consumer#consume(com.dalmeto.batchframework.interfaces.IMessage)
	*/
	public IMessage consume(IMessage msg) throws Exception
	{
		if (msg.isValid())
		{
			// nextInt(14) yields 0 to 13, so the wait is 2 to 15 seconds; for example, a draw of 9
			// gives 11 seconds.
			int sleepTime = 2 + delayGenerator.nextInt(14);
			try
			{
				// The long literal keeps the millisecond product in long. An interruption ends the
				// wait early without skipping completion.
				Thread.sleep(sleepTime * 1000L);
			}
			catch (InterruptedException ex)
			{
			}
			msg.setMessageContent("OK");
			msg.setCompleted(true);
		}
		return msg;
	}

	/**
	* @see com.dalmeto.batchframework.consumers.Consumer#getName()
	*/
	public String getName()
	{
		return "MockSubmitConsumer2To15SecWait";
	}

}
