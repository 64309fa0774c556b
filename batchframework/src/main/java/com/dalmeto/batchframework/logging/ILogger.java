/*
 * Defines the leveled logging contract, fatal down to debug, that batch components log through;
 * every level except info also accepts a Throwable with its message.
 */
package com.dalmeto.batchframework.logging;

/**
 * Logging interface used by the batch components.
 */
public interface ILogger {

    /**
     * License notice text; the logging methods never use it.
     */
    public static final String copyright =
        "Licensed Materials -- Property of Example Vendor\n"
            + "(c) Copyright Example Vendor 2003, 2008\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /**
     * The exception is passed separately, so each implementation decides how much of it reaches
     * the log.
     */
    public void fatal(String message, Throwable throwable);
    
    public void fatal(String message);
    
    public void error(String message, Throwable throwable);
   
    public void error(String message);
    
    public void warning(String message, Throwable throwable);
    
    public void warning(String message);

    public void info(String message);

    public void debug(String message, Throwable throwable);
    
    public void debug(String message);
  
}
