package com.dalmeto.batchframework.consumers;

/**
 * Pass-through consumer identified by the name "WriterConsumer".
 * 
 */
public class WriterConsumer extends Consumer {
    
    /** The copyright statement. */
	public final static String copyright = 
          "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2006, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    /** the consumer name */
    private final static String _name = "WriterConsumer";
    
    /**
     * Gets the consumer's name.
     * 
     * @return Consumer name
     */
    @Override
    public String getName() {
        // This override replaces the base name. The inherited consume returns the message
        // unchanged and logs under this name.
        return _name;
    }
}
