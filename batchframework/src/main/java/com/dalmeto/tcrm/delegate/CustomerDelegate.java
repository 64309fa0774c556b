package com.dalmeto.tcrm.delegate;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.requestHandler.beans.DWLServiceController;
import com.dalmeto.base.requestHandler.beans.DWLServiceControllerHome;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * This is the delegate class for business object.
 */
public class CustomerDelegate extends CustomerReflectionDelegate {
	public static final String copyright ="Licensed Materials -- Property of Acme\n" + 
			"(c) Copyright Acme Corp. 2003, 2011\n"+
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(CustomerDelegate.class);
	/**
	 * Key in language properties file.
	 */
	private static final String EXCEPTION_INVOKE_EJBOBJECT = 
		"Exception_CustomerDelegate_InvokeEJBObject";
	
	/**
	 * @throws java.lang.Exception
	 */
	public CustomerDelegate() throws Exception {
	}

	/**
	 * @param cfg A hash map for configuration parameters.
	 * 	      provider_url -- provider url for JNDI context. e.g. t3://localhost:7001
	 * @throws java.lang.Exception
	 */
	public CustomerDelegate(HashMap cfg) throws Exception {
		super(cfg);
	}
  
	/**
	 * @see com.dalmeto.base.requestHandler.beans.DWLServiceController#processRequest(HashMap, Serializable)
	 */
	public Serializable processRequest(HashMap context, Serializable request)
		throws DWLResponseException,RemoteException {
		
		// Every call creates a new remote instance from the home looked up in the superclass
		// constructor.
		DWLServiceController handler = null;
		//call home interface create to get remote interface
		try {
			// Unlike the superclass, this calls create through a cast. A home that is not a
			// DWLServiceControllerHome fails here with ClassCastException, which is then wrapped
			// below.
			handler = ((DWLServiceControllerHome)service).create();
		} catch (Exception e) {
			if(logger.isErrorEnabled()){
				logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings", EXCEPTION_INVOKE_EJBOBJECT
					,new Object[]{e.getLocalizedMessage()}));
			}
			// The localized text goes to the log, but the thrown exception carries getMessage().
			throw new DWLResponseException(e.getMessage(), e);
		}
		
		//call the remote interface
		try {
			return handler.processRequest(context, request);
		} catch (Exception e) {
			// A DWLResponseException from the remote call passes through unchanged. Anything else,
			// including RemoteException, is wrapped in a DWLResponseException.
			if(e instanceof DWLResponseException){
				throw (DWLResponseException)e;
			}
			throw new DWLResponseException(e.getMessage(),e);
		}
	}
}
