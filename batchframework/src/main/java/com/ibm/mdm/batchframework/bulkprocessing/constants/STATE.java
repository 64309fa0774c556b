/*
 * Lifecycle states a task reports, used by Task.performTask's checks.
 */
package com.ibm.mdm.batchframework.bulkprocessing.constants;

public enum STATE {
	DEFAULT, PENDING, INPROGRESS, COMPLETED, TERMINATED;
}
