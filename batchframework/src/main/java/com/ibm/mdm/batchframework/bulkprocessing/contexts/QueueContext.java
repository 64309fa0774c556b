/*
 * Finds the bulk-processing work that is due and prepares it, keeping the results in static fields
 * that the whole batch run shares. initializeTasks queries for the earliest due process in the
 * configured task category. It loads that process's task instances into a stack of Task objects,
 * stores the stack in taskStackMap under the process id, and marks those rows pending. One
 * SQLQuery helper runs every statement, and its connection is closed after each read. The static
 * timer methods let a polling loop ask whether a progress refresh is due. startTimer must run
 * before isDue; otherwise the interval is -1 and since is 0, so every check reports due.
 */
package com.ibm.mdm.batchframework.bulkprocessing.contexts;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.queue.BatchMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.batchframework.bulkprocessing.constants.ResourceBundleNames;
import com.ibm.mdm.batchframework.bulkprocessing.dao.ResultSetFileReader;
import com.ibm.mdm.batchframework.bulkprocessing.dao.ResultSetFileWriter;
import com.ibm.mdm.batchframework.bulkprocessing.dao.SQLInput;
import com.ibm.mdm.batchframework.bulkprocessing.dao.SQLQuery;
import com.ibm.mdm.batchframework.bulkprocessing.utils.CurrentTimeUtilities;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

public class QueueContext {
	public static final String copyright = "Licensed Materials -- Property of Acme\n"//$NON-NLS-1$
			+ "(c) Copyright Acme Ltd. 2010, 2011\n"//$NON-NLS-1$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$

	/**
	 * Four named loggers: one for requests, two for responses split by outcome, and an activity
	 * logger that receives the error messages of this class and of Task.
	 */
	public static final IDWLLogger requestLogger = DWLLoggerManager
			.getLogger("BulkProcessing.Request"); //$NON-NLS-1$

	public static final IDWLLogger successfulResponseLogger = DWLLoggerManager
			.getLogger("BulkProcessing.Response.Successful"); //$NON-NLS-1$

	public static final IDWLLogger failedResponseLogger = DWLLoggerManager
			.getLogger("BulkProcessing.Response.Failed"); //$NON-NLS-1$

	public static final IDWLLogger activityLogger = DWLLoggerManager
			.getLogger("BulkProcessing.Activity"); //$NON-NLS-1$

	/**
	 * Single instance handed out by getInstance; it is created on the first call and never
	 * replaced there.
	 */
	private static QueueContext processingContext;

	/**
	 * Task stacks keyed by process id; initializeTasks fills it, and every QueueContext
	 * construction replaces it with an empty map.
	 */
	public static HashMap<Long, Stack<Task>> taskStackMap;
	public static Stack<Task> taskStack;
	public static SQLQuery query;
	public static Task task;
	public static long commentId;

	public static boolean isReaderQueueEmpty = false;
	public static boolean isWriterQueueEmpty = false;

	/**
	 * Set by isDue and cleared by stopTimer; refresh_interval stays -1 until startTimer first
	 * reads the configuration, and holds milliseconds after that.
	 */
	public static boolean timeDue = false;
	public static int refresh_interval = -1;
	public static long since;
	public static ResultSet rs;
	public static TaskLaunchStatistics statistics;
	public static BatchMessage msg;
	public static boolean terminated = false;

	private String bulkprocessing_taskcat = null;

	public static ResultSetFileWriter writer;
	public static ResultSetFileReader reader;

	/**
	 * Parameters bind in this order: task category, cutoff time (rows due at or before it), and
	 * status code. Ascending due date puts the earliest due process in the first row.
	 */
	private final String TASK_PROCESS_ID_QUERY_STRING = "SELECT TASKINSTANCE.PROCESS_ID"//$NON-NLS-1$
			+ " FROM TASKINSTANCE, TASKROLEASSOC, TASKDEFINITION"//$NON-NLS-1$
			+ " WHERE TASKINSTANCE.TASK_ROLE_ASSOC_ID=TASKROLEASSOC.TASK_ROLE_ASSOC_ID"//$NON-NLS-1$
			+ " AND TASKROLEASSOC.TASK_DEFINITION_ID=TASKDEFINITION.TASK_DEFINITION_ID"//$NON-NLS-1$
			+ " AND TASKDEFINITION.TASK_CAT_TP_CD=?"//$NON-NLS-1$
			+ " AND TASKINSTANCE.TASK_DUE_DT<=?"//$NON-NLS-1$
			+ " AND TASKINSTANCE.TASK_STATUS_TP_CD=?"//$NON-NLS-1$
			+ " AND TASKINSTANCE.PROCESS_ID IS NOT NULL ORDER BY TASKINSTANCE.TASK_DUE_DT ASC"; //$NON-NLS-1$

	/**
	 * Returns every task instance of one process, highest PRIORITY_TP_CD first and, within equal
	 * priority, highest TASK_DEFINITION_ID first.
	 */
	private final String TASK_ID_QUERY_STRING = "SELECT T.TASK_INSTANCE_ID, T.PRIORITY_TP_CD, TASKDEFINITION.TASK_NAME FROM TASKINSTANCE T, TASKROLEASSOC, TASKDEFINITION WHERE T.TASK_ROLE_ASSOC_ID=TASKROLEASSOC.TASK_ROLE_ASSOC_ID AND TASKROLEASSOC.TASK_DEFINITION_ID=TASKDEFINITION.TASK_DEFINITION_ID "
			+ "AND T.PROCESS_ID=? ORDER BY T.PRIORITY_TP_CD DESC, TASKDEFINITION.TASK_DEFINITION_ID DESC"; //$NON-NLS-1$

	/**
	 * Updates all task instances that share the process id, not a single task.
	 */
	private final String UPDATE_TASK_STATUS_SQL = "UPDATE TASKINSTANCE SET TASK_STATUS_TP_CD=?, LAST_UPDATE_DT=? "
			+ "WHERE PROCESS_ID=?"; //$NON-NLS-1$

	/**
	 * Status code written to every task of the picked process by updateTaskToPending.
	 */
	private static final int PENDINGSTATE = 2;
	private static final String PROCESS_ID = "process_id"; //$NON-NLS-1$
	private static final String TASK_INSTANCE_ID = "task_instance_id"; //$NON-NLS-1$
	private static final String TASK_NAME = "task_name"; //$NON-NLS-1$

	private static final String ERROR_INTIALIZING_TASKS = "ERROR_INTIALIZING_TASKS"; //$NON-NLS-1$

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized QueueContext getInstance() {
		if (processingContext == null) {
			processingContext = new QueueContext();
		}
		return processingContext;
	}

	/**
	 * These assignments target static fields, so every construction, including the one inside
	 * getInstance, replaces the map, query helper and statistics that all callers see.
	 */
	public QueueContext() {
		taskStackMap = new HashMap<Long, Stack<Task>>();
		query = new SQLQuery();
		statistics = new TaskLaunchStatistics();
	}

	/**
	 * Returns true only when the private overload found a due process and taskStackMap is not
	 * empty; failures are logged rather than thrown.
	 */
	public boolean initializeTasks() throws Exception {
		boolean taskExist = false;
		try {
			taskExist = initializeTasks(this);
			if (taskStackMap.size() <= 0) {
				taskExist = false;
			}
		} catch (Exception e) {
			activityLogger
					.error(ResourceBundleHelper.resolve(
							ResourceBundleNames.BULK_PROCESSING_STRINGS,
							ERROR_INTIALIZING_TASKS, null, false));
		}
		return taskExist;
	}

	/**
	 * Starts the progress refresh timer; the interval is read once from the
	 * configuration (in seconds) and falls back to 60 seconds.
	 */
	public static void startTimer() {
		// Only the first call reads the configuration; later calls reuse the cached interval and
		// just restart the clock.
		if (refresh_interval == -1) {
			try {
				// The property is in seconds, so a value of 30 gives 30000 ms; a zero, negative,
				// missing or non-numeric value falls back to 60000 ms.
				refresh_interval = new Integer(
						BatchProperties
								.getProperty("bulkProcessing.progressStatus.refreshTime")).intValue() * 1000; //$NON-NLS-1$
				if (refresh_interval <= 0) {
					refresh_interval = 60000;
				}
			} catch (Exception e) {
				refresh_interval = 60000;
			}
		}
		// Marks the start of the first interval, which isDue measures from.
		since = System.currentTimeMillis();
	}

	/**
	 * Sets timeDue when the refresh interval has elapsed since the last check.
	 */
	public static void isDue() {
		long ts = System.currentTimeMillis();
		// The test is strictly greater: with a 60000 ms interval, a check 60000 ms after since is
		// not due, but one at 60001 ms is. Each due check restarts the interval from now.
		if (ts - since > refresh_interval) {
			since = ts;
			timeDue = true;
		} else {
			timeDue = false;
		}
	}

	public static void stopTimer() {
		// Leaves since unchanged, so a later isDue still measures from the last due check or
		// startTimer call.
		timeDue = false;
	}

	/**
	 * Builds and stores the task stack for the earliest due process and marks its tasks pending.
	 * Any failure, including one from the stack or update steps, closes the query helper, logs the
	 * error and returns false instead of throwing.
	 */
	private boolean initializeTasks(QueueContext bpContext) throws Exception {
		ResultSet rs = null;
		boolean taskExist = false;
		try {
			SQLInput input1 = new SQLInput(1, getBulkProcessingTaskCat(),
					Types.BIGINT);
			SQLInput input2 = new SQLInput(2,
					CurrentTimeUtilities.getCurrentTimeAsTimestamp(),
					Types.VARCHAR);
			// Task status code that the lookup matches; after updateTaskToPending writes
			// PENDINGSTATE to all of a process's rows, that process no longer matches.
			SQLInput input3 = new SQLInput(3, "1", Types.BIGINT); //$NON-NLS-1$
			Vector<SQLInput> inputs = new Vector<SQLInput>();
			inputs.add(input1);
			inputs.add(input2);
			inputs.add(input3);

			rs = query.executeQuery(TASK_PROCESS_ID_QUERY_STRING, inputs);

			// only the earliest due process is picked up
			Long processId = null;
			if (rs.next()) {
				processId = rs.getLong(PROCESS_ID);
			}
			// The result set and connection are closed before createTaskStack reuses the same
			// query helper.
			rs.close();
			query.closeConnection();

			// processId stays null when no row matched; then nothing is stored or updated and
			// false is returned.
			if (processId != null) {
				Stack<Task> taskStack = createTaskStack(bpContext, processId);
				taskStackMap.put(processId, taskStack);
				// Runs after the stack is stored, so if the update throws, the map already holds
				// the stack while the method still returns false.
				updateTaskToPending(bpContext, processId);
				taskExist = true;
			}

		} catch (Throwable e) {
			// Closes the statements and the connection, and with them any result set left open.
			query.close();
			activityLogger.error(ResourceBundleHelper.resolve(
					ResourceBundleNames.BULK_PROCESSING_STRINGS,
					ERROR_INTIALIZING_TASKS, new Object[] { e }, null, false));
			taskExist = false;
		}
		return taskExist;
	}

	/**
	 * Builds one Task per row, carrying its instance id, process id and name. Rows are pushed in
	 * query order, so the last row, with the lowest PRIORITY_TP_CD and then the lowest
	 * TASK_DEFINITION_ID, ends on top and is popped first. A process with no rows yields an empty
	 * stack. A query failure closes the helper and is rethrown as a QueueException that carries
	 * only the message.
	 */
	private Stack<Task> createTaskStack(QueueContext bpContext,
			Long processId) throws Exception {
		ResultSet rs = null;
		Stack<Task> tasks = new Stack<Task>();
		SQLInput input = new SQLInput(1, processId, Types.BIGINT);
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		inputs.addElement(input);
		try {
			rs = query.executeQuery(TASK_ID_QUERY_STRING, inputs);
			while (rs.next()) {
				Task task = new Task();
				long task_instance_id = rs.getLong(TASK_INSTANCE_ID);
				task.setTaskId(task_instance_id);
				task.setProcessId(processId);
				task.setTaskName(rs.getString(TASK_NAME));
				tasks.push(task);
			}
		} catch (Throwable e) {
			query.close();
			throw new QueueException(e.getMessage());
		}
		rs.close();
		query.closeConnection();
		return tasks;
	}

	/**
	 * Sets the status to PENDINGSTATE and the last update time to now on every task instance of
	 * the process.
	 */
	private void updateTaskToPending(QueueContext bpContext, long process_id)
			throws Exception {
		Vector<SQLInput> inputs = new Vector<SQLInput>();

		SQLInput input1 = new SQLInput(1, PENDINGSTATE, Types.BIGINT);
		SQLInput input2 = new SQLInput(2,
				CurrentTimeUtilities.getCurrentTimeAsTimestamp(),
				Types.VARCHAR);
		SQLInput input3 = new SQLInput(3, process_id, Types.BIGINT);

		inputs.addElement(input1);
		inputs.addElement(input2);
		inputs.addElement(input3);

		query.executeUpdate(UPDATE_TASK_STATUS_SQL, inputs);
	}

	/**
	 * Reads the task category once per instance and caches it; a null from the configuration is
	 * not cached, so the next call reads it again. Read failures are wrapped in a plain Exception.
	 */
	private String getBulkProcessingTaskCat() throws Exception {
		if (bulkprocessing_taskcat == null) {
			try {
				bulkprocessing_taskcat = BatchProperties
						.getProperty("bulkProcessing.taskcategory"); //$NON-NLS-1$
			} catch (Exception e) {
				throw new Exception(e);
			}
		}
		return bulkprocessing_taskcat;
	}
}
