package com.dalmeto.batchframework.util;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

/**
 * Static checks for batch settings. Each failure is logged at error level, then thrown as a
 * ValidationException whose text is resolved from the BatchControllerStrings bundle.
 */
public class Validate {
	public static final String copyright="Licensed Materials -- Property of Acme\n" + 
			"(c) Copyright Acme Corp. 2003, 2011\n"+
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

	private static final IDWLLogger logger = DWLLoggerManager.getLogger(Validate.class);
	
	//Error mapping message key
	private static final String ERROR_MESSAGE_MINIMUM = "Error_Validate_Message";
	private static final String ERROR_MESSAGE_MAXIMUM = "Error_Validate_Message_Maximum";
	private static final String ERROR_NOT_NULL = "Error_Validate_NotNull";
	private static final String ERROR_VALUE = "Error_Validate_Value";
	
	/**
	 * checkMinimum
	 * 
	 * This method is used to check that a value is at least a minimum value
	 * 
	 * @param name name of variable
	 * @param key key of variable
	 * @param value value of variable
	 * @param minimum minimum value of variable
	 * @throws ValidationException
	 */
	public static void checkMinimum(String name, String key, int value, int minimum) throws ValidationException {
		// Equal to the minimum passes. With minimum 5, the value 5 passes and 4 fails.
		if (value < minimum) {
			StringBuffer errorMsg = new StringBuffer();
			// A null or empty name is left out. Name "pool", key "size" and value 3 give
			// "pool.size (3)"; with no name this is "size (3)".
			if (name != null && name.length() > 0) {
				errorMsg.append(name).append(".");
			}
			errorMsg.append(key).append(" (").append(value).append(")");
			String msg = errorMsg.toString();
			
			String error = ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",ERROR_MESSAGE_MINIMUM,new Object[]{msg, Integer.valueOf(minimum) });
			
			if (logger.isErrorEnabled()) {
				logger.error(error);
			}
			
			throw new ValidationException(error);
		}
	}
	
	/**
	 * checkMaximum
	 * 
	 * This method is used to check that a value is at most a maximum value
	 * 
	 * @param name name of variable
	 * @param key key of variable
	 * @param value value of variable
	 * @param maximum max value of variable
	 * @throws ValidationException
	 */
	public static void checkMaximum(String name, String key, int value, int maximum) throws ValidationException {
		// Equal to the maximum passes. With maximum 10, the value 10 passes and 11 fails.
		if (value > maximum) {
			StringBuffer errorMsg = new StringBuffer();
			if (name != null && name.length() > 0) {
				errorMsg.append(name).append(".");
			}
			errorMsg.append(key).append(" (").append(value).append(")");
			String msg = errorMsg.toString();
			
			String error = ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",ERROR_MESSAGE_MAXIMUM,new Object[]{msg, Integer.valueOf(maximum) });
			
			if (logger.isErrorEnabled()) {
				logger.error(error);
			}
			throw new ValidationException(error);
		}
	}
	
	/**
	 * Check that key is not null
	 * 
	 * @param name
	 * @param key
	 * @throws ValidationException
	 */
	public static void isNotNull(String name, String key) throws ValidationException {
		if(key==null) {
			StringBuffer errorMsg = new StringBuffer();
			// Unlike the range checks, the name is prefixed here whether or not it is null or
			// empty.
			errorMsg.append(name).append(".").append(key);
			String msg = errorMsg.toString();
			
			String error = ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",ERROR_NOT_NULL,new Object[]{msg });
			
			if (logger.isErrorEnabled()) {
				logger.error(error);
			}
			throw new ValidationException(error);
			
		}
	}
	
	/**
	 * Ensure string value can be converted to integer
	 * 
	 * @param name
	 * @param key
	 * @param strValue
	 * @return int
	 * @throws ValidationException
	 */
	public static int valueInt(String name, String key, String strValue) throws ValidationException {
		int value = 0;
		try {
			// A null value is not trimmed. Integer.valueOf(null) throws NumberFormatException, so
			// null is reported as a value error like any other bad text.
			if(strValue!=null) {
				strValue = strValue.trim();
			}
			// Whitespace around the number is accepted, so " 42 " gives 42. Inner spaces, an empty
			// string and values outside the int range throw NumberFormatException.
			Integer number = Integer.valueOf(strValue);
			value = number.intValue();
		} catch (NumberFormatException nfe) {
			StringBuffer errorMsg = new StringBuffer();
			if(name!=null) {
				errorMsg.append(name).append(".");
			}
			errorMsg.append(key);

			// The message quotes the trimmed text, not the text as it was passed in.
			String error = ResourceBundleHelper.resolve("com.dalmeto.batchframework.nl.BatchControllerStrings",ERROR_VALUE,new Object[]{errorMsg.toString(), strValue });
			
			if (logger.isErrorEnabled()) {
				logger.error(error);
			}
			throw new ValidationException(error);
		}
		return value;
	} 
	
}
