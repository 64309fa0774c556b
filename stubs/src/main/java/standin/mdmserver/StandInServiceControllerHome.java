/* Stand-in for the MDM server (not the real one): the home of its request handler EJB. */
package standin.mdmserver;

import com.dalmeto.base.requestHandler.beans.DWLServiceController;
import com.dalmeto.base.requestHandler.beans.DWLServiceControllerHome;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public class StandInServiceControllerHome implements DWLServiceControllerHome {

    public DWLServiceController create() {
        return new StandInServiceController();
    }

    public void remove(Handle handle) throws RemoveException {
        throw new RemoveException("not supported");
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("not supported");
    }

    public EJBMetaData getEJBMetaData() {
        throw new UnsupportedOperationException();
    }

    public HomeHandle getHomeHandle() {
        throw new UnsupportedOperationException();
    }
}
