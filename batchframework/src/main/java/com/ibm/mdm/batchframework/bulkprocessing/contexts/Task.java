/*
 * Represents one task instance of a bulk-processing process and hands its behaviour to a TaskState
 * object, starting with TaskPendingState. A caller repeats performTask, which checks the current
 * state, requests transitions and returns whether the state reports its default work done. If
 * pending or in-progress work fails, performTask forces a TERMINATED transition, logs a localized
 * message to QueueContext.activityLogger and records the reason in the shared
 * QueueContext.statistics. Comment and last-update requests are also passed to the current state.
 */
package com.ibm.mdm.batchframework.bulkprocessing.contexts;

import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.batchframework.bulkprocessing.constants.ResourceBundleNames;
import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.states.TaskPendingState;
import com.ibm.mdm.batchframework.bulkprocessing.states.TaskState;

import java.util.HashMap;

public class Task implements TaskStateContext {

	public static final String copyright = "Licensed Materials -- Property of Acme\n"//$NON-NLS-1$
			+ "(c) Copyright Acme Ltd. 2010\n"//$NON-NLS-1$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$

	/**
	 * Message keys resolved with the task id and the exception text as arguments.
	 */
	private static final String ERROR_PROCESSING_INPROGRESS_TASK = "ERROR_PROCESSING_INPROGRESS_TASK";

	private static final String ERROR_PROCESSING_PENDING_TASK = "ERROR_PROCESSING_PENDING_TASK";

	private long task_id;
	private long task_definition_id;
	private String xmlRequestTemplate;
	private String searchClause;
	private HashMap<String, Object> parameters;
	private long process_id;
	private String taskName;

	/**
	 * Every task starts pending; a state object can replace it through setCurrentState.
	 */
	private TaskState currentState = new TaskPendingState(this);

	private QueueContext bpContext;

	public QueueContext getBpContext() {
		return bpContext;
	}

	public void setBpContext(QueueContext bpContext) {
		this.bpContext = bpContext;
	}

	/**
	 * Returns the enum reported by the current state object, not a stored field.
	 */
	public STATE getCurrentState() {
		return currentState.getState();
	}

	public void setCurrentState(TaskState currentState) {
		this.currentState = currentState;
	}

	public long getProcessId() {
		return process_id;
	}

	public void setProcessId(long process_id) {
		this.process_id = process_id;
	}

	public long getTaskId() {
		return task_id;
	}

	public void setTaskId(long task_id) {
		this.task_id = task_id;
	}

	public long getTaskDefinitionId() {
		return task_definition_id;
	}

	public void setTaskDefinitionId(long task_definition_id) {
		this.task_definition_id = task_definition_id;
	}

	public String getXmlRequestTemplate() {
		return xmlRequestTemplate;
	}

	public void setXmlRequestTemplate(String xmlRequestTemplate) {
		this.xmlRequestTemplate = xmlRequestTemplate;
	}

	public String getSearchClause() {
		return searchClause;
	}

	public void setSearchClause(String searchClause) {
		this.searchClause = searchClause;
	}

	public HashMap<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, Object> taskParameters) {
		this.parameters = taskParameters;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * The checks run in a fixed order, and each one re-reads the current state. If a transition
	 * swaps the state object, later checks in the same call act on the new state. For example, a
	 * pending transition that leaves the task INPROGRESS is then handled by the in-progress checks
	 * below.
	 */
	@Override
	public boolean performTask() throws Exception {
		if (currentState.getState() == STATE.PENDING
				&& !this.isCurrentStateDefaultDone()) {
			try {
				currentState.transition(STATE.DEFAULT);
			} catch (Exception e) {
				// Skips a second terminate when the failed transition already left the task
				// terminated; an exception from this transition is not caught and leaves
				// performTask.
				if (currentState.getState() != STATE.TERMINATED) {
					currentState.transition(STATE.TERMINATED);
				}
				Object msg = ResourceBundleHelper
						.resolve(ResourceBundleNames.BULK_PROCESSING_STRINGS,
								ERROR_PROCESSING_PENDING_TASK,
								new Object[] { String.valueOf(this.getTaskId()),
										e.getLocalizedMessage() }, null, false);
				QueueContext.activityLogger.error(msg);
				// Stored in the shared statistics, so the most recent failure overwrites any
				// earlier reason; it is null when the exception has no message.
				QueueContext.statistics.terminationReason = e
						.getLocalizedMessage();
			}
		}
		// An in-progress task whose default work is done moves to COMPLETED before the next check
		// runs.
		if (currentState.getState() == STATE.INPROGRESS
				&& isCurrentStateDefaultDone()) {
			currentState.transition(STATE.COMPLETED);
		}
		if (currentState.getState() == STATE.INPROGRESS
				&& !isCurrentStateDefaultDone()) {
			try {
				currentState.transition(STATE.DEFAULT);
			} catch (Exception e) {
				if (currentState.getState() != STATE.TERMINATED) {
					currentState.transition(STATE.TERMINATED);
				}
				Object msg = ResourceBundleHelper
						.resolve(ResourceBundleNames.BULK_PROCESSING_STRINGS,
								ERROR_PROCESSING_INPROGRESS_TASK,
								new Object[] { String.valueOf(this.getTaskId()),
										e.getLocalizedMessage() }, null, false);
				QueueContext.activityLogger.error(msg);
				QueueContext.statistics.terminationReason = e
						.getLocalizedMessage();
			}
		}
		// Finished states still get their default transition; unlike the earlier ones, any
		// exception here is not caught and reaches the caller.
		if ((currentState.getState() == STATE.COMPLETED || currentState
				.getState() == STATE.TERMINATED)
				&& !isCurrentStateDefaultDone()) {
			currentState.transition(STATE.DEFAULT);
		}
		return isCurrentStateDefaultDone();
	}

	public boolean isCurrentStateDefaultDone() {
		return currentState.isDefaultDone();
	}

	/**
	 * Logs the comment at info level first, then lets the current state decide how to record it
	 * and what to return.
	 */
	public boolean updateTaskComment(String comment) throws Exception {
		if (QueueContext.activityLogger.isInfoEnabled()) {
			QueueContext.activityLogger.info(comment);
		}
		return currentState.updateTaskComment(comment);
	}

	/**
	 * Delegates to the current state, so the result depends on which state the task is in.
	 */
	public boolean updateTaskLUD(long taskid) throws Exception {
		return currentState.updateTaskLUD(taskid);
	}
}
