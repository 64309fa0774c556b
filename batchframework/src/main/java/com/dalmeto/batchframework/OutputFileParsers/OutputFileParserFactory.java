package com.dalmeto.batchframework.OutputFileParsers;

import com.dalmeto.batchframework.interfaces.IOutputFileParser;

/**
 * This is a Factory Class which is used to Create Different classes depending on the configuration
 *  so that theoretically different kinds of Files can be parsed. 
 * Here the Factory Pattern is used.  
 *
 */
public final class OutputFileParserFactory {

	public static final String copyright = ""
	    + "Licensed Materials -- Property of IBM\n"
	    + "(c) Copyright IBM Corp. 2011\n"
	    + "US Government Users Restricted Rights - " 
	    + "Use, duplication or disclosure restricted by " 
	    + "GSA ADP Schedule Contract with IBM Corp.";
	
	private OutputFileParserFactory() { }
	
	/**
	 * This method creates an IOutputFileParser,
	 *  based on the Name provided. The Name of the Class needs to be obtained
	 *   from the Property File.
	 * 
	 * @param clazzName Name of Class to be created  
	 * @throws Exception wrapping a ClassNotFound, Instantiation or IllegalAccess Exception.
	 */
	public static IOutputFileParser createOutputFileParser(String clazzName) throws Exception {
		try {
			// The class is resolved through the class loader of this factory's class. newInstance
			// needs a public no-argument constructor.
			Class clazz = Class.forName(clazzName);
	  		// A class that does not implement IOutputFileParser fails here with a
	  		// ClassCastException that is not wrapped.
	  		return (IOutputFileParser) clazz.newInstance();
		} catch (ClassNotFoundException cnfe) {
			// Checked reflection failures are rethrown as plain Exception with the original as the
			// cause.
			throw new Exception(cnfe);
		} catch (InstantiationException ie) {
			throw new Exception(ie);
		} catch (IllegalAccessException iae) {
			throw new Exception(iae);
		}
	}
	
}
