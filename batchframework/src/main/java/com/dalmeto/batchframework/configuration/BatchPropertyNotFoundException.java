/*
 * Checked exception that BatchProperties and ClientAuthenticationProperties throw when a looked-up
 * key is in none of their loaded tables; its message is resolved from a resource bundle and names
 * the key.
 */
package com.dalmeto.batchframework.configuration;

/**
 * getPropertyGroup swallows it, while getEncoding logs it and returns null.
 */
public class BatchPropertyNotFoundException extends Exception {
    public static final String copyright = ""
        + "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2006, 2011\n"
        + "US Government Users Restricted Rights - "
        + "Use, duplication or disclosure restricted by "
        + "GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Create a BatchPropertyNotFoundException
     * 
     */
    public BatchPropertyNotFoundException() {
        super();
    }

    /**
     * Create a BatchPropertyNotFoundException with a message
     * 
     */
    public BatchPropertyNotFoundException(String s) {
        super(s);
    }
}
