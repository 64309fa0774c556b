package com.dalmeto.batchframework.interfaces;

import com.dalmeto.batchframework.queue.BatchMessage;

import java.util.Vector;

/**
 * This is the main interface used to parse the output file of a
 * batch process so that another batch can be derived for
 * re-processing.
 */
public interface IOutputFileParser {
	/**
	 * As an interface field, this constant is implicitly public, static and final, and every
	 * parser implementation inherits it.
	 */
	public static final String copyright =
        "Licensed Materials -- Property of Examplesoft\n" +
        "(c) Copyright Examplesoft Inc. 2011\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure " +
        "restricted by GSA ADP Schedule Contract with Examplesoft Inc.";
	
    /**
    * Get all the messages in the supplied output file and convert into a Vector of BatchMessage objects
    * 
    * @return Vector
    */
    public Vector<BatchMessage> getMessages(String outputFileName) throws Exception;

	
}
