package com.dalmeto.batchframework.configuration;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.util.StringUtils;
import com.dalmeto.batchframework.util.Validate;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Static lookup over two tables filled by init, where values from the extension bundle override
 * those of the default "Batch" bundle. init must run before getProperty, getIntProperty or
 * getTraceMode, which otherwise hit a null table.
 */
public class BatchProperties {
    public static final String copyright = ""
            + "Licensed Materials -- Property of IBM\n" + "(c) Copyright IBM Corp. 2003, 2011\n"
            + "US Government Users Restricted Rights - "
            + "Use, duplication or disclosure restricted by "
            + "GSA ADP Schedule Contract with IBM Corp.";

    private static final IDWLLogger logger = DWLLoggerManager.getLogger(BatchProperties.class);
    private static final String bundle = "Batch"; //$NON-NLS-1$
    private static String extBundle = "batch_extension"; //$NON-NLS-1$
    // Key of the properties file version
    public static final String PROPERTIES_FILE_VERSION = "property_file_version";
    // The trace mode
    public static final String TRACE_MODE = "trace_mode";
    // The log mode
    public static final String LOG_MODE = "log_mode";

    /**
     * Default bundle values. This stays null until init loads it.
     */
    private static Hashtable hash;
    /**
     * Extension bundle values plus anything given to setProperty. Lookups check this table first.
     */
    private static Hashtable extHash;
    //Error constants
    private static final String ERROR_PROPERTY_NOTFOUND = "Error_Shared_PropertyNotFound";
    private static final String ERROR_PROPERTY_FAILED = "Error_BatchProperties_Failed";
    
    private BatchProperties() {}

    /**
     * Filters a map to contain only string keys with the specified prefix, with the prefix removed. Keys that equal the prefix
     * are left out of the result map.
     * <p>
     * Invokes filterMap(inputMap, prefix, ".") to assume a separator of '.'
     * <p>
     * 
     * @param inputMap the input map to filter
     * @param prefix mandatory prefix that must begin the key of matching entries
     * @return map of matching key-value pairs.
     */
    public static Map filterMap(Map inputMap, String prefix) {
        return filterMap(inputMap, prefix, ".");
    }

    /**
     * Filters a map to contain only string keys with the specified prefix, with the prefix removed. Keys that equal the prefix
     * are left out of the result map.
     * <p>
     * 
     * @param inputMap the input map to filter
     * @param prefix mandatory prefix that must begin the key of matching entries
     * @param separator optional separator String that should follow the prefix in the key of matching entries
     * @return map of matching key-value pairs.
     */
    public static Map filterMap(Map inputMap, String prefix, String separator) {
        // Assume empty map if input map is null
        Map map = new HashMap();

        // A null map gives an empty result. An empty prefix returns the input map itself, not a
        // copy.
        if (inputMap != null) {
            // Return input map if prefix is not defined
            if (prefix == null || prefix.length() == 0)
                return inputMap;

            // For example, prefix "Writer" with separator "." keeps "Writer.DateFormat" as
            // "DateFormat" and drops "Writer." and "WriterX". A null separator matches on the bare
            // prefix.
            Iterator it = inputMap.keySet().iterator();
            // build string with prefix and separator
            if (separator != null)
                prefix = prefix + separator;
            // traverse input map to filter against prefix
            while (it.hasNext()) {
                // get key entry
                Object obj = it.next();
                // Null and non-string keys are skipped.
                if (obj != null && obj instanceof String) {
                    String key = (String)obj;
                    // See if the key begins with the prefix and separator
                    if (key.startsWith(prefix)) {
                        // Take the remainder
                        String gkey = key.substring(prefix.length(), key.length());
                        // If the remainder is any length then we have a match,
                        // otherwise the original key and prefix are the same
                        // which is not valid
                        if (gkey.length() > 0)
                            map.put(gkey, inputMap.get(key));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Get the string for the key 'key'.
     * 
     */
    public static String getProperty(String key) throws Exception {
        return getBatchProperty(key);
    }
    
    /**
     * Sets the string value for a given key.
     * 
     * @param key
     * @param value
     */
    public static void setProperty(String key, String value) {
    	// Creating the table here before init makes init skip the extension bundle, which it loads
    	// only while this table is null. Hashtable rejects a null value with NullPointerException.
    	if (BatchProperties.extHash == null)
        	BatchProperties.extHash = new Hashtable();
        BatchProperties.extHash.put(key, value);
    }

    /**
     * Gets a int property for the given key.
     * 
     * @param name name of the caller
     * @param key property key
     * @return integer property or null if none defined
     * @throws Exception invalid integer or other exception
     */
    public static Integer getIntProperty(String name, String key) throws Exception {
        // An absent key throws, and a present but blank value gives null.
        String str = getBatchProperty(key);

        if (!StringUtils.isNonBlank(str))
            return null;
        return Validate.valueInt(name, key, str);
    }

    /**
     * Return a map of the properties that start with 'groupName'. The map does not contain the groupName or the leading '.' from the
     * property key.
     * 
     * @param groupName name to use as the key group identifier
     * @return map of properties matching the group
     * @throws Exception
     */
    public static Map getPropertyGroup(String groupName) throws Exception {
        return getPropertyGroup(groupName, ".");
    }

    /**
     * Return a map of the properties that start with 'groupName'. The map does not contain the groupName or the leading separator from
     * the property key.
     * 
     * @param groupName name to use as the key group identifier
     * @param separator the property key separator
     * @return map of properties matching the group
     * @throws Exception
     */
    public static Map getPropertyGroup(String groupName, String separator) throws Exception {
        Map map = new HashMap();

        // A null or empty group name gives an empty map. Extension entries are added last, so they
        // replace default entries with the same remaining key. The result is always a new HashMap,
        // so changing it leaves the tables untouched.
        if (groupName != null && groupName.length() > 0) {

            // look up the group name itself, ignoring any failure
            try {
                getProperty(groupName);
            } catch (Exception e) {
                // do nothing
            }
            // filter map for properties that match the group name
            map = filterMap(BatchProperties.hash, groupName, separator);
            // retrieve props from extension map
            map.putAll(filterMap(BatchProperties.extHash, groupName, separator));
        }
        return map;
    }

    /**
     * Get the string for the key 'akey'.
     * 
     */
    private static String getBatchProperty(String akey) throws Exception {
        String property_value = "";
        // Extension values win over defaults, and a null extension table throws
        // NullPointerException here. Values are trimmed, and a key in neither table throws
        // BatchPropertyNotFoundException.
        if (BatchProperties.extHash.containsKey(akey)) {
            // load up the string from the Batch Extension Properties file
            property_value = (String) BatchProperties.extHash.get(akey);
        } else if (BatchProperties.hash.containsKey(akey)) {
            // load up the string from the Batch Properties file
            property_value = (String) BatchProperties.hash.get(akey);
        } else {
            // throw an exception with the appropriate message but without using any
            // of the utilities being initialized here.
            throw new BatchPropertyNotFoundException(
                                                     ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                                                             ERROR_PROPERTY_NOTFOUND, new Object[] {
                                                                 akey}));
        }

        // trim off the fat and return it
        return property_value.trim();
    }

    /**
     * Get trace mode.
     * 
     */
    public static String getTraceMode() throws Exception {
        return getBatchProperty(TRACE_MODE);
    }

    /**
     * Each table is loaded at most once. A later call reloads nothing, so an extension name given
     * after the first load only changes the stored name. An absent bundle makes
     * ResourceBundle.getBundle throw MissingResourceException.
     */
    public static void init(String extension) throws Exception {
        // override extension properties file name
        if (extension != null)
            extBundle = extension;

        // The table is assigned before the bundle is read. If that read fails, later init calls
        // will not retry it, and the default table stays unloaded until init is called again.
        if (BatchProperties.extHash == null) {
            BatchProperties.extHash = new Hashtable();

            ResourceBundle properties = ResourceBundle.getBundle(extBundle);

            Enumeration propertyKeys = properties.getKeys();

            while (propertyKeys.hasMoreElements()) {
                String key = (String) propertyKeys.nextElement();
                String value = properties.getString(key);
                BatchProperties.extHash.put(key, value);
            }

            if (BatchProperties.logger.isFineEnabled())
                BatchProperties.logger.fine("Batch Extension Properties File Version: "
                        + BatchProperties.extHash.get(PROPERTIES_FILE_VERSION));

        }

        if (BatchProperties.hash == null) {
            BatchProperties.hash = new Hashtable();

            ResourceBundle properties = ResourceBundle.getBundle(bundle);

            Enumeration propertyKeys = properties.getKeys();

            while (propertyKeys.hasMoreElements()) {
                String key = (String) propertyKeys.nextElement();
                String value = properties.getString(key);
                BatchProperties.hash.put(key, value);
            }

            if (BatchProperties.logger.isFineEnabled())
                BatchProperties.logger.fine("Batch Default Properties File Version: "
                        + BatchProperties.hash.get(PROPERTIES_FILE_VERSION));
        }
    }
    
    /**
     *  Gets the encoding name for a particular key
     */
    public static String getEncoding(String key) {
    	// Only a present but blank value falls back to the JVM's file.encoding. A missing key or
    	// any other failure is logged and returns null.
    	String encoding = null;
    	try{
    		encoding = getProperty(key);
	    	if(!StringUtils.isNonBlank(encoding))
	    		encoding = System.getProperty("file.encoding");
    	} catch(Exception e) {
    		if (logger.isErrorEnabled()) {
	    		logger.error(ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",
                    ERROR_PROPERTY_FAILED, new Object[] {"file.encoding", e.getLocalizedMessage()}));
    		}
    	}
    	return encoding; 
    }
}
