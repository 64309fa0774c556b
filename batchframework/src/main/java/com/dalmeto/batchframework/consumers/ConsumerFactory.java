package com.dalmeto.batchframework.consumers;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.exception.ConsumerException;
import com.dalmeto.batchframework.interfaces.IConsumer;

/**
 * The factory responsible for instantiating consumer objects.
 * 
 */
public final class ConsumerFactory {
	// Trace and Logger variables
	private static final IDWLLogger logger =
		DWLLoggerManager.getLogger(ConsumerFactory.class);

	/**
	 * Only static factory methods; the class cannot be instantiated.
	 */
	private ConsumerFactory() {
		super();
	}

	/**
	 * Creates an instance of the class with name className through its
	 * no-argument constructor.
	 * If the class cannot be found, instantiated or accessed, the error is
	 * logged and a ConsumerException is thrown to the invoker.
	 *
	 * @return com.dalmeto.batchframework.interfaces.IConsumer
	 * @param consumerName java.lang.String
	 * @param className java.lang.String
	 */
	public static IConsumer createConsumer(
		String consumerName,
		String className) throws ConsumerException {
		IConsumer consumer = null;
		StringBuffer msg = new StringBuffer();
		// Every error message starts with the consumer name, for example "reader: class a.B was
		// not found".
		msg.append(consumerName).append(":");
		try {
			// The class must be public, have an accessible no-argument constructor and implement
			// IConsumer. A ClassCastException or a null className is not caught here and
			// propagates unwrapped.
			consumer = (IConsumer) Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			msg.append(" class " + className + " was not found");
			String tmpStr = msg.toString();
			logger.error(tmpStr + e);
			throw new ConsumerException(tmpStr);
		} catch (InstantiationException e) {
			msg.append("Can not instantiate class: " + className);
			String tmpStr = msg.toString();
			logger.error(tmpStr + e);
			throw new ConsumerException(tmpStr);
		} catch (IllegalAccessException e) {
			msg
				.append(
					"Can not access class or constructor of class: "
						+ className);
			String tmpStr = msg.toString();
			logger.error(tmpStr + e);
			throw new ConsumerException(tmpStr);
		}

		return consumer;
	}
}
