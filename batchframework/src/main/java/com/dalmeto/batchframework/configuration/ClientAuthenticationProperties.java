package com.dalmeto.batchframework.configuration;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * This is a utility class that gets the configuration property values for the Batch Client authentication from the
 * ClientAuthentication resource bundle
 * 
 */
public class ClientAuthenticationProperties {
	public static final String copyright = ""
			+ "Licensed Materials -- Property of IBM\n" + 
            "(c) Copyright IBM Corp. 2003, 2011\n" + 
            "US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by "
			+ "GSA ADP Schedule Contract with IBM Corp.";
    
    // Logger
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(ClientAuthenticationProperties.class);
    private static final String bundle = "ClientAuthentication";
    // Constants for keys into Client Authentication properties file
    public static final String CLIENT_ID = "client.id";
    /**
     * These are keys as written in the ClientAuthentication bundle, to be passed to getProperty.
     */
    public static final String CLIENT_PASSWORD = "client.password";

    /**
     * Filled once from the "ClientAuthentication" bundle on the first getProperty call, not at
     * class load. Values are returned trimmed.
     */
    private static volatile Hashtable hash;
    private static final String ERROR_PROPERTY_NOTFOUND = "Error_Shared_PropertyNotFound";

    /**
     * Cannot construct this object. Only access via static methods directly.
     */
    private ClientAuthenticationProperties() {
    }

    /**
     * Get the string for the key 'akey'.
     */
    public static String getProperty(String akey) throws Exception {
        String property_value = "";
        if (hash == null) {
            init();
        }
        // check if the property has been defined
        if (hash.containsKey(akey)) {
            // load up the string from the properties file
            property_value = (String) hash.get(akey);
            // trim off the fat and return it
            return property_value.trim();
        }
        // throw an exception with the appropriate message but without using any
        // of the utilities being initialized here.
        throw new BatchPropertyNotFoundException(
                ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                        ERROR_PROPERTY_NOTFOUND, new Object[]{akey}));
    }

    /**
     * The table is assigned only once it is filled, so a thread that finds it set finds every key.
     * If the bundle is missing, MissingResourceException propagates, and the next lookup tries
     * again.
     */
    private static void init() throws Exception {
        if (hash == null) {
            Hashtable table = new Hashtable();
            // open up the preferences file
            ResourceBundle properties = ResourceBundle.getBundle(bundle);
            // build up the properties hash from what is in the preferences.
            Enumeration propertyKeys = properties.getKeys();
            while (propertyKeys.hasMoreElements()) {
                String key = (String) propertyKeys.nextElement();
                String value = properties.getString(key);
                table.put(key, value);
            }
            hash = table;
        }
    }

}
