/*
 * Contract for an object whose work is driven through repeated performTask calls; Task implements
 * it.
 */
package com.ibm.mdm.batchframework.bulkprocessing.contexts;

public interface TaskStateContext {
	static final String copyright = "Licensed Materials -- Property of Acme\n"//$NON-NLS-1$
			+ "(c) Copyright Acme Ltd. 2010\n"//$NON-NLS-1$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$
	/**
	 * In Task, returns whether the current state's default work is done.
	 */
	public boolean performTask() throws Exception;
}
