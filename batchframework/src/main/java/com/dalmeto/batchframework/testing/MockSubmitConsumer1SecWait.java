/*
 * Test consumer that waits one second for a valid message, then replaces its content with "OK" and
 * marks it completed. An invalid message is returned unchanged.
 */
package com.dalmeto.batchframework.testing;

import com.dalmeto.batchframework.consumers.Consumer;
import com.dalmeto.batchframework.interfaces.IMessage;

/**
 * Waits 1 second and sets messageContent to OK
 */
public class MockSubmitConsumer1SecWait extends Consumer
{

	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	* @see com.dalmeto.batchframework.consumers.Consumer#consume(com.dalmeto.batchframework.interfaces.IMessage)
	*/
	public IMessage consume(IMessage msg) throws Exception
	{
		if (msg.isValid())
		{
			try
			{
				// An interruption only cuts the wait short; the message is still given "OK" and
				// marked completed.
				Thread.sleep(1000);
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
		return "MockSubmitConsumer1SecWait";
	}

}
