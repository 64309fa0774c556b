package com.dalmeto.batchframework.logging;

import com.dalmeto.base.logging.DWLLog4jLoggerFactory;
import com.dalmeto.base.logging.IDWLLogger;

/**
 * ILogger implementation forwarding to the log4j based IDWLLogger.
 */
public class Logger implements ILogger {

	public static final String copyright =
		"Licensed Materials -- Property of Example Vendor\n"
			+ "(c) Copyright Example Vendor 2003, 2008\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * One logger is shared by all instances and named after this class, so all batch output goes
	 * to a single category whichever caller logs.
	 */
	private static final IDWLLogger logger =
		(new DWLLog4jLoggerFactory()).getLogger(Logger.class);

	public Logger() {
		super();
	}

	/**
	 * Log a fatal error	level message to the basic log file.
	 * @param message - string message to be added to the file
	 * @param throwable - throwable exception
	 */
	public void fatal(String message, Throwable throwable) {
		logger.fatal(message);
		// throwable must not be null; a null throwable raises NullPointerException after the
		// message line has already been written.
		logger.fatal(throwable.getLocalizedMessage());
	}

	/**
	 * Log a fatal error	level message to the basic log file.
	 * @param message - string message to be added to the file
	 */
	public void fatal(String message) {
		logger.fatal(message);
	}

	/**
	 * Log a error level message to the basic log file.
	 * @param message - string message to be added to the file
	 * @param throwable - throwable exception
	 */
	public void error(String message, Throwable throwable) {
		logger.error(message);
		logger.error(throwable.getLocalizedMessage());
	}

	/**
	 * Log an error level message to the basic log file.
	 * @param message - string message to be added to the file
	 */
	public void error(String message) {
		logger.error(message);
	}

	/**
	 * Log a warning level message to the basic log file.
	 * @param message - string message to be added to the file
	 * @param throwable - throwable exception
	 */
	public void warning(String message, Throwable throwable) {
		logger.warn(message);
		logger.warn(throwable.getLocalizedMessage());
	}

	/**
	 * Log a warning level message to the basic log file.
	 * @param message - string message to be added to the file
	 */
	public void warning(String message) {
		logger.warn(message);
	}

	/**
	 * Log an info level message to the basic log file.
	 * @param message - string message to be added to the file
	 */
	public void info(String message) {
		logger.info(message);
	}

	/**
	 * Log a debug level message to the basic log file.
	 * @param message - string message to be added to the file
	 * @param throwable - throwable exception
	 */
	public void debug(String message, Throwable throwable) {
		// The debug methods map to IDWLLogger's fine level.
		logger.fine(message);
		logger.fine(throwable.getLocalizedMessage());
	}

	/**
	 * Log a debug error level message to the basic log file.
	 * @param message - string message to be added to the file
	 */
	public void debug(String message) {
		logger.fine(message);
	}

}
