package com.dalmeto.tcrm.delegate;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.requestHandler.beans.DWLServiceController;
import com.dalmeto.base.util.StringUtils;
import com.dalmeto.batchframework.configuration.ClientAuthenticationProperties;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * This is the delegate class for business object.
 */
public class CustomerReflectionDelegate implements DWLServiceController {
	public static final String copyright = 
		"Licensed Materials -- Property of Acme\n" + 
		"(c) Copyright Acme Corp. 2003, 2011\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure "+
		"restricted by GSA ADP Schedule Contract with Acme Corp.";

	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(CustomerReflectionDelegate.class);

	public static final String METHOD_NAME = "processRequest";

	public static final String SERVICE_NAME = "com/dalmeto/base/requestHandler/beans/DWLServiceController";
	
	/**
	 * Set by init from the JNDI lookup. Each request creates its remote instance from this home.
	 */
	protected EJBHome service; // EJB home object

	/**
	 * After init this holds processRequest(HashMap, Serializable) of the remote class seen at
	 * init. Every handler created later must be an instance of that class, or the invoke fails.
	 */
	protected Method method; // handle to call the remote interface method processRequest

	protected String providerURL;
	
	/**
	 * Key in ResourceBundle. It indicates error when provider url is not set
	 * in the configuration.
	 */
	//Error mapping message key
	private static final String ERROR_URL_NOTPROVIDED 
                     = "Error_Shared_PropertyNotFound";	
	
	/**
	 * Key in language properties file.
	 */
	private static final String EXCEPTION_METHOD_NOTSUPPORT = 
		"Exception_CustomerReflectionDelegate_MethodNotSupport";
	/**
	 * Key in language properties file.
	 */
	private static final String EXCEPTION_CREATE_NAMINGCONTEXT = 
		"Exception_CustomerReflectionDelegate_CreateNamingContext";
	/**
	 * Key in language properties file.
	 */
	private static final String EXCEPTION_JNDINAME_LOOKUP = 
		"Exception_CustomerReflectionDelegate_JNDINameLookup";
	
	/**
	 * @throws java.lang.Exception
	 */
	public CustomerReflectionDelegate() throws Exception {
		// No provider URL is set, so InitialContext gets only the credentials, plus whatever the
		// JNDI environment supplies by default.
		init(SERVICE_NAME, null, null);
	}

	/**
	 * @param cfg A hash map for configuration parameters.
	 * 	      provider_url -- provider url for JNDI context. e.g. t3://localhost:7001
	 * @throws java.lang.Exception
	 */
	public CustomerReflectionDelegate(HashMap cfg) throws Exception {
		
    	// provider_url is the only required key. An absent key fails before any JNDI work, but an
    	// empty string passes this check.
    	String providerURL = (String)cfg.get("provider_url");
		if(providerURL==null) {
			String errorMsg = ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
							ERROR_URL_NOTPROVIDED, new Object[] {"provider_url"});
			if(logger.isErrorEnabled()){
                logger.error(errorMsg);
            }
			throw new Exception(errorMsg);
		}
		this.providerURL = providerURL;
		if(logger.isFineEnabled()){
            logger.fine( providerURL);
        }
		
		// service falls back to SERVICE_NAME. instance_name and jndi_prefix may be null, and
		// getEjbJndiName then leaves them out.
		String serviceName = (String)cfg.get("service");
		if(serviceName==null) {
			serviceName = SERVICE_NAME;
		}
		String instanceName = (String)cfg.get("instance_name");
		String jndiPrefix = (String)cfg.get("jndi_prefix");
		String jndiName = getEjbJndiName(jndiPrefix, serviceName, instanceName);
		String timeout = (String)cfg.get("timeout");
		
		Properties props = new Properties();
		props.put(Context.PROVIDER_URL, providerURL);
		
		String ctxFactory = (String)cfg.get("context_factory");
		// A factory is set only when the value is non-blank, and it is trimmed first. Otherwise
		// the JNDI default factory applies.
		if (StringUtils.isNonBlank(ctxFactory))
			props.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory.trim());
		
		init(jndiName, props, timeout);

	}
	
	/**
	 * This method is not supported.
	 * 
	 * @see javax.ejb.EJBObject#getEJBHome()
	 */
	public EJBHome getEJBHome() throws RemoteException {
		// EJBObject operations throw an unchecked RuntimeException instead of the declared
		// RemoteException.
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));

	}

	/**
	 * This method is not supported.
	 * 
	 * @see javax.ejb.EJBObject#getHandle()
	 */
	public Handle getHandle() throws RemoteException {
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));
	}

	/**
	 * This method is not supported.
	 * 
	 * @see javax.ejb.EJBObject#isIdentical(EJBObject)
	 */
	public boolean isIdentical(EJBObject other) throws RemoteException {
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));
	}

	/**
	 * This method is not supported.
	 * 
	 * @see javax.ejb.EJBObject#getPrimaryKey()
	 */
	public Object getPrimaryKey() throws RemoteException {
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));
	}

	/**
	 * This method is not supported.
	 * 
	 * @see com.dalmeto.base.requestHandler.beans.DWLServiceController#processRequest(String, String, String)
	 */
	public String processRequest(String requestType, String responseType, String additional) 
		throws DWLResponseException, RemoteException {
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));
	}

	/**
	 * This method is not supported.
	 * 
	 * @see com.dalmeto.base.requestHandler.beans.DWLServiceController#processRequest(String)
	 */
	public String processRequest(String request) throws DWLResponseException,RemoteException {
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));
	}
	
	/**
	 * @see com.dalmeto.base.requestHandler.beans.DWLServiceController#processRequest(HashMap, Serializable)
	 */
	public Serializable processRequest(HashMap context, Serializable request)
		throws DWLResponseException,RemoteException {
		
		//call home interface create to get remote interface
		Object handler = null;
		// The no-argument create is looked up through reflection, so this works with any home type
		// that has one.
		try {
			//invoke create method on the ejb home interface via reflection
			Method createMethod = service.getClass().getMethod("create", null);
			handler = createMethod.invoke(service, null);
		} catch (Exception e) {
			if(logger.isErrorEnabled()){
				logger.error(e.getLocalizedMessage());
			}
			throw new DWLResponseException(e.getLocalizedMessage(), e);
		}
		
		//call the remote interface via reflection
		try {
			// Uses the processRequest Method found once in init, not a fresh lookup.
			Serializable response = (Serializable)method.invoke(handler, new Object[]{context, request});
			return response;
		} catch (Exception e) {
			Exception e1 = e;
			// Unwraps the reflection wrapper so that the remote call's own exception is logged and
			// rethrown.
			if(e instanceof InvocationTargetException){
				e1 = (Exception)((InvocationTargetException)e).getTargetException();
			}
			if(logger.isErrorEnabled()){
				logger.error(e1.getLocalizedMessage());
			}
			// DWLResponseException and RemoteException are rethrown unchanged. Anything else is
			// wrapped in a DWLResponseException.
			if(e1 instanceof DWLResponseException){
				throw (DWLResponseException)e1;
			}
			if(e1 instanceof RemoteException){
				throw (RemoteException)e1;
			}
			throw new DWLResponseException(e1.getLocalizedMessage(),e1);
		}
	}

	/**
	 * This method is not supported.
	 * 
	 * @throws RemoteException, RemoveException
	 */
	public void remove() throws RemoteException, RemoveException {
		throw new RuntimeException(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                EXCEPTION_METHOD_NOTSUPPORT));
	}

	/**
	 * Get a ejb jndi name by jndi prefix, service name and instance name.
	 * If prefix is blank then the prefix will be ignored.
	 * 
	 * @param prefix
	 * @param serviceName
	 * @param instanceName
	 * @return jndi name
	 */
	private static String getEjbJndiName(String prefix,
			String serviceName, String instanceName) {
		// The prefix is trimmed and joined with "/". The instance name is appended with no
		// separator. Prefix "ejb", service "a/Svc" and instance "2" give "ejb/a/Svc2"; a blank
		// prefix gives "a/Svc2".
		StringBuffer buffer = new StringBuffer();
		if (prefix != null) {
			buffer.append(prefix.trim());
			if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '/')
				buffer.append("/");
		}

		buffer.append(serviceName);

		if (instanceName != null)
			buffer.append(instanceName);
		
		return buffer.toString();
	}	

	/**
	 * Create a naming context with given jndi name and properties, then lookup the
	 * service home interface.
	 * 
	 * @param jndiName - The jndi name to look up.
	 * @param props - jndi properties.
	 * @throws Exception
	 */
	private void init(String jndiName, Properties props, String timeout) throws Exception {
		
		Context ctx = null;
		Object serviceObj;
		try{
			if(props==null)
				props = new Properties();
			
			//Set the authentication properties in case the EJB services require authentication
			props.put(Context.SECURITY_PRINCIPAL,ClientAuthenticationProperties.getProperty(ClientAuthenticationProperties.CLIENT_ID));
			props.put(Context.SECURITY_CREDENTIALS, ClientAuthenticationProperties.getProperty(ClientAuthenticationProperties.CLIENT_PASSWORD));
			
			ctx = new InitialContext(props);
		}//try
		catch(Exception e){
			if(logger.isErrorEnabled()){
				logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
						EXCEPTION_CREATE_NAMINGCONTEXT,new Object[]{providerURL,e.getLocalizedMessage()}));
			}
			throw e;
		}//catch
		try{
			// A failed lookup is logged with the JNDI name and then rethrown unchanged. The naming
			// context is closed either way.
			serviceObj = ctx.lookup(jndiName);
		}
		catch(Exception e){
			if(logger.isErrorEnabled()){
				logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
						EXCEPTION_JNDINAME_LOOKUP, new Object[]{jndiName,providerURL,e.getLocalizedMessage()}));
			}
			throw e;
		}
		finally{
			ctx.close();
		}
					
		// narrow is needed for RMI-IIOP stubs. A ClassCastException from a non-EJBHome object is
		// not caught here.
		service = ((EJBHome) PortableRemoteObject.narrow(serviceObj, EJBHome.class));
		
		try{
			//invoke create method on the ejb home interface via reflection
			method = service.getClass().getMethod("create", null);
			// This instance is created only to learn the remote class, and it is then discarded.
			Object handler = method.invoke(service, null);
			
			//get a handle to call the remote interface method processRequest via reflection
			method = handler.getClass().getMethod(METHOD_NAME,
					new Class[] { HashMap.class, Serializable.class });
		}
		catch (Exception e) {
			if(logger.isErrorEnabled()){
				logger.error(e.getLocalizedMessage());
			}
			throw e;
		}
	}
}
