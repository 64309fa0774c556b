package com.dalmeto.batchframework.delegate;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.constant.ResourceBundleNames;
import com.dalmeto.batchframework.util.Validate;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.tcrm.delegate.CustomerDelegate;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Delegation into MDM for processing the MDM requests
 * 
 */
public class Customer implements ICustomer {
	
	/** The copyright statement. */
	public final static String copyright = 
        "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2003, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
    /** The logger. */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(Customer.class);
    
    /** The delegate for connecting to the MDM server */
    private CustomerDelegate delegate = null;

    /** The context passed into the server */
    private HashMap contextSubmit = null;
    private HashMap contextParser = null;
    private HashMap contextTransx = null;

    /** The number of attempts to connect */
    private int MaxTries = 1;
    
    /** The delay between tries */
    private int RetryDelay = 5000;
    
	private static final String EXCEPTION_REMOTE_EXCEPTION = "Exception_Customer_RemoteException";

    /**
     * Create the customer connection to the server through the customer delegate.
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
    public void init(Map mapServer, Map mapParser, Map mapTransx, Map mapSubmit) throws Exception {
        // The maps are copied, so later changes to the caller's maps do not alter this instance's
        // contexts.
        HashMap contextServer = new HashMap(mapServer);
        contextParser = new HashMap(mapParser);
        contextTransx = new HashMap(mapTransx);
        contextSubmit = new HashMap(mapSubmit);

        String name = "ServerConfiguration";

        // Set the max number of tries
        String key = "MaxTries";
        // The settings are expected as Strings in the server map; a value of another type fails
        // with ClassCastException.
        String tries = (String) contextServer.get(key);
        MaxTries = Validate.valueInt(name, key, tries);
        // A minimum of 1 guarantees at least one attempt per request.
        Validate.checkMinimum(name, key, MaxTries, 1);

        // Set the retry delay (in milliseconds)
        key = "RetryDelay";
        String delay = (String) contextServer.get(key);
        RetryDelay = Validate.valueInt(name, key, delay);
        // A delay of zero is allowed. It still grows between retries, for example 0, then 1, then
        // 2 ms.
        Validate.checkMinimum(name, key, RetryDelay, 0);

        // Set the customer delegate
        delegate = new CustomerDelegate(contextServer);
    }

    /**
     * Customer Event Parse and Execute
     * 
     * @param request
     *            An Object representing the CustomerEvent indicated by the message type header in the initial setup
     * @return Response
     * @throws DWLResponseException
     *             if a normal connection error occurs
     * @throws RemoteException
     *             if a rmi error occurs
     */
    @Override
    public Serializable processParseAndExecRequest(Serializable request) throws DWLResponseException, RemoteException {
        // Parse-and-execute requests always use the submission context.
        return processRequest(contextSubmit, request);
    }

    /**
     * Customer Event Parse
     * 
     * @param request
     *            The request to parse
     * @return Response
     * @throws DWLResponseException
     *             if a normal connection error occurs
     * @throws RemoteException
     *             if a rmi error occurs
     */
    @Override
    public Serializable processParserRequest(Serializable request) throws DWLResponseException, RemoteException {
        return processRequest(contextParser, request);
    }

    /**
     * Customer Event Execute
     * 
     * @param request
     *            The parsed request to execute
     * @return Response
     * @throws DWLResponseException
     *             if a normal connection error occurs
     * @throws RemoteException
     *             if a rmi error occurs
     */
    @Override
    public Serializable processTransxRequest(Serializable request) throws DWLResponseException, RemoteException {
        return processRequest(contextTransx, request);
    }

    /**
     * Process an MDM request
     * 
     * @param context
     *            The context of the submission response handler
     * @param request
     *            the request bean
     * @return response .The return value of the delegate call
     * @throws DWLResponseException
     *             if a normal record construction, response processing error occurs
     * @throws RemoteException
     *             if a rmi call error occurs
     */
    private Serializable processRequest(HashMap context, Serializable request) throws DWLResponseException,
            RemoteException {

        // Initialize the try counter
        int numberOfTries = 0;
        // Initial delay
        int delayTime = RetryDelay;
        Serializable response = null;
        // The do-while makes the first call regardless of the loop condition.
        do {
            // Increment the try counter
            numberOfTries++;

            // Only RemoteException is retried. A DWLResponseException from the delegate propagates
            // immediately.
            try {
                /* Calling Delegate Method * */
                response = delegate.processRequest(context, request);
                // The loop exits on the first successful call.
                break;
            } catch (RemoteException rme) {
                // If these are the last tries, re-throw the exception
                // otherwise just reattempt the call as it may be a intermittent issue (ie just restarted, temporary
                // failure, etc)
                if (numberOfTries >= MaxTries) {
                    // The last failure is rethrown before sleeping, so the final attempt is not
                    // followed by a useless delay.
                    throw rme;
                }
                // Each wait grows by half plus one. Starting at 5000 ms, the waits are 5000, then
                // 7501, then 11252.
                try {
                    if ( logger.isErrorEnabled() ) {
		                logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.BATCH_CONTROLLER_STRINGS, EXCEPTION_REMOTE_EXCEPTION, new Object[] {rme.getLocalizedMessage()}));
                    }
                    // Don't retry too quickly as may be unable to connect due to system trying to restart
                    Thread.sleep(delayTime);

                    // Increase cumulatively in case trying to reconnect to MDM too quickly as it still terminating
                    delayTime = (delayTime * 3) / 2 + 1;
                } catch (InterruptedException ex) {
                    // The caller is cancelling: the interrupt is kept and no more tries are made.
                    Thread.currentThread().interrupt();
                    throw rme;
                }
            }
            // Loop while within the retry threshold
        } while (numberOfTries < MaxTries);

        // Return the response
        return response;
    }
}
