/*
 * Holds the base name of the resource bundle that ResourceBundleHelper uses to resolve
 * bulk-processing log messages by key.
 */
package com.ibm.mdm.batchframework.bulkprocessing.constants;

public class ResourceBundleNames {
	public static final String copyright = "Licensed Materials -- Property of Acme\n" //$NON-NLS-1$
			+ "(c) Copyright Acme Ltd. 2010\n" //$NON-NLS-1$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$

	/**
	 * Passed to ResourceBundleHelper.resolve together with a message key.
	 */
	public static final String BULK_PROCESSING_STRINGS = "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings"; //$NON-NLS-1$
}
