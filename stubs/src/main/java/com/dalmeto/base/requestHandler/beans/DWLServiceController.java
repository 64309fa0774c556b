/* Stand-in for the MDM server's client library (not the real one): the remote interface of the server's request handler EJB. */
package com.dalmeto.base.requestHandler.beans;

import com.dalmeto.base.exception.DWLResponseException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface DWLServiceController extends EJBObject {

    Serializable processRequest(HashMap context, Serializable request) throws DWLResponseException, RemoteException;

    String processRequest(String requestType, String responseType, String additional)
            throws DWLResponseException, RemoteException;

    String processRequest(String request) throws DWLResponseException, RemoteException;
}
