/* Stand-in for the MDM server's client library (not the real one): the home interface of the server's request handler EJB. */
package com.dalmeto.base.requestHandler.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWLServiceControllerHome extends EJBHome {

    DWLServiceController create() throws CreateException, RemoteException;
}
