package com.dalmeto.batchframework.constant;

/**
 * Resource Bundle names.
 * 
 */
public class ResourceBundleNames {
    
	/** The copyright statement. */
	public final static String copyright = 
	      "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2006, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
   
    /** DWL Batch Controller strings. */
    public static final String BATCH_CONTROLLER_STRINGS = "com.dalmeto.batchframework.nl.BatchControllerStrings";

}
