/*
 * Supplies an endless stream of test messages. Each remove builds a new 5000-byte message whose
 * first byte is an index cycling from 0 to 127 and whose ID counts up from 0. While maxMsgID is
 * -1, isEmpty stays false and size reports 10000.
 */
package com.dalmeto.batchframework.testing;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.batchframework.queue.BatchMessage;

/**
 * Test queue that supplies messages whose first content byte is a cycling index.
 */
public class MockInputSupplier implements IQueue
{
	public final static String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2003, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private byte idx;
	private int msgID;

	private int maxMsgID = -1;

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#add(com.dalmeto.batchframework.interfaces.IMessage)
	 */
	public void add(IMessage msg) throws QueueException
	{
		// The queue only supplies messages, so adding to it is rejected.
		throw new IllegalStateException();
	}

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#clear()
	 */
	public void clear()
	{
		;
	}

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#close()
	 */
	public void close() throws QueueException
	{
		;
	}

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#isEmpty()
	 */
	public boolean isEmpty()
	{
		return msgID == maxMsgID;
	}

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#open(java.lang.String)
	 */
	public boolean open(String urlPath) throws QueueException
	{
		// Restarts both the index and the message IDs at 0. The path is ignored and opening always
		// succeeds.
		idx = 0;
		msgID = 0;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#remove()
	 */
	public IMessage remove() throws QueueException
	{
		if (this.isEmpty())
			return null;

		BatchMessage msg = new BatchMessage();
		byte[] buf = new byte[5000];
		// Only byte 0 carries data and the other bytes stay zero. The same array serves as both
		// content and origin.
		buf[0] = idx;

		msg.setMessageContent(buf);
		msg.setMessageOrigin(buf);
		msg.setMessageID(Integer.valueOf(msgID));

		msgID++;
		// The byte wraps from 127 to -128, which is reset to 0, so indices run from 0 to 127 and
		// then repeat.
		idx++;
		if (idx < 0)
			idx = 0;
		return msg;
	}

	/* (non-Javadoc)
	 * @see com.dalmeto.batchframework.interfaces.IQueue#size()
	 */
	public int size()
	{
		if (maxMsgID < 0)
			return 10000;
		else
			return maxMsgID - msgID;
	}

}
