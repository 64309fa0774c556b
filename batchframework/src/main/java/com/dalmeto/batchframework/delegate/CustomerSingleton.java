package com.dalmeto.batchframework.delegate;

import java.util.Map;

/**
 * Singleton for ICustomer instance
 * 
 * @see com.dalmeto.batchframework.delegate.ICustomer
 * @see com.dalmeto.batchframework.delegate.Customer
 * @see com.dalmeto.batchframework.consumers.ParseAndExecuteConsumer
 */
public final class CustomerSingleton {
    
	/** The copyright statement. */
    public final static String copyright = 
        "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2006, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** The singleton customer */
    private static ICustomer _customer = null;

    /**
     * Private constructor to prevent creating an instance of this class
     */
    private CustomerSingleton() {
    }

    /**
     * Initialize the customer implementation.
     * 
     * @param mapServer
     *            The context of the sever connection
     * @param mapParser
     *            The context of the parser
     * @param mapTransx
     *            The context of the transformer
     * @param mapSubmit
     *            The context of the submission response handler
     * @exception Exception
     *                on errors with reading or processing the properties
     */
    public static void init(Map mapServer, Map mapParser, Map mapTransx, Map mapSubmit) throws Exception {
        // Each call replaces the shared instance. Because the field is set before init runs, an
        // init that throws still leaves this instance returned by getInstance.
        _customer = new Customer();
        ((Customer) _customer).init(mapServer, mapParser, mapTransx, mapSubmit);
    }

    
    /**
     * Gets the customer instance.
     * 
     * @return The instance
     */
    public static ICustomer getInstance() {
        // This returns null until init has been called. Callers use the result directly without
        // checking.
        return _customer;
    }
}
