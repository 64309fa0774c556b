package com.dalmeto.batchframework.logging;

/**
 * The LoggingFactory is setup to serve an ILogger to any caller requesting one.
 */
public final class LoggingFactory {

    public static final String copyright =
        "Licensed Materials -- Property of Example Vendor\n"
            + "(c) Copyright Example Vendor 2003, 2008\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    private LoggingFactory() {
        // to prevent instantiation
    }

    /**
     * Created once when the class loads, so getLogger never returns null and every caller shares
     * one Logger.
     */
    private static ILogger _logger = null;

	/**
	 * Basic Logging linked to DWLLog4jLoggerFactory by default
	 */
	static {
        _logger = new Logger();
	}

   /**
	 * Return the shared logger
	 */
	public static ILogger getLogger()
	{
        return _logger;
	}

}
