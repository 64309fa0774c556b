/*
 * Passes messages through: consume flags each valid message completed after logging its ID at fine
 * level, and hands invalid ones back untouched.
 */
package com.dalmeto.batchframework.consumers;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.interfaces.IMessage;

/**
 * Consumer that logs valid messages and marks them as completed.
 *
 */
public class ProxyConsumer extends Consumer {
	private static final String _name = "ProxyConsumer";
	private static final IDWLLogger logger =
		DWLLoggerManager.getLogger(ProxyConsumer.class);

	public ProxyConsumer() {
		super();
	}

	public String getName() {
		return _name;
	}

	public IMessage consume(IMessage message) throws Exception {
		if (message.isValid()) {
			// The level check skips building the log string when fine logging is off.
			if (logger.isFineEnabled())
			logger.fine(getName() + " >>> " + message.getMessageID());
			message.setCompleted(true);
		}
		// The same message instance is returned whether or not it was valid.
		return message;
	}
}
