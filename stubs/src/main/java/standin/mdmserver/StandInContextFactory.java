/*
 * Stand-in for the MDM server (not the real one): the JNDI context factory that
 * ServerConfiguration.context_factory names. Its context looks any name up as the stand-in
 * server's home; every other naming operation is not supported.
 */
package standin.mdmserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class StandInContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("lookup")) {
                            return home();
                        }
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        throw new OperationNotSupportedException(method.getName());
                    }
                });
    }

    /** The home the context gives; a test's own factory may hand out another server. */
    protected Object home() {
        return new StandInServiceControllerHome();
    }
}
