package com.dalmeto.batchframework.delegate;

import com.dalmeto.base.exception.DWLResponseException;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * The interface for the classes that will be doing the communication with the MDM for TCRM transactions.
 * 
 */
public interface ICustomer {

	/** The copyright statement. */
    public final static String copyright = 
        "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2006, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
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
    public Serializable processParseAndExecRequest(Serializable request) throws DWLResponseException, RemoteException;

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
    public Serializable processParserRequest(Serializable request) throws DWLResponseException, RemoteException;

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
    public Serializable processTransxRequest(Serializable request) throws DWLResponseException, RemoteException;
    
}
