/*
 * Serves as the base for task lifecycle states, holding the task, the DEFAULT-work flag and shared
 * SQL helpers that run through the SQLQuery held in QueueContext. The helpers update the
 * TASKINSTANCE status and last-update date, and insert or update the task's progress comment in
 * ALERT. updateTaskStatus also replaces the task's current state object, so one call records a
 * transition both in memory and in the table. Comment updates target QueueContext.commentId, which
 * must be set before updateTaskComment is called.
 */
package com.ibm.mdm.batchframework.bulkprocessing.states;

import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;
import com.ibm.mdm.batchframework.bulkprocessing.dao.SQLInput;
import com.ibm.mdm.batchframework.bulkprocessing.dao.SQLQuery;
import com.ibm.mdm.batchframework.bulkprocessing.utils.CurrentTimeUtilities;
import com.ibm.mdm.batchframework.bulkprocessing.utils.NumericIDGenerator;

import java.sql.Types;
import java.util.Vector;

public abstract class TaskState 
{
	public final static String copyright = "Licensed Materials -- Property of Example Vendor\n" +
				"(c) Copyright Example Vendor 2010, 2011\n" +
				"US Government Users Restricted Rights - Use, duplication or disclosure "+
				"restricted by GSA ADP Schedule Contract with Example Vendor.";
	
	private final String UPDATE_TASK_STATUS_SQL = 
		"UPDATE TASKINSTANCE " +
		"SET TASKINSTANCE.TASK_STATUS_TP_CD=?, TASKINSTANCE.LAST_UPDATE_DT=? " +
		"WHERE TASKINSTANCE.TASK_INSTANCE_ID=?";
	
	/**
	 * Entity name 'TASKINSTANCE' and alert type 9 are fixed, and the eight placeholders follow the
	 * column order apart from those two.
	 */
	private final String ADD_COMMENT_SQL =
		"INSERT INTO ALERT " +
		"(ALERT_ID,ENTITY_NAME,INSTANCE_PK,CREATED_BY_USER,ALERT_TP_CD,START_DT,DESCRIPTION,LAST_UPDATE_DT,LAST_UPDATE_USER,LAST_UPDATE_TX_ID)" +
		"VALUES(?,'TASKINSTANCE',?,?,9,?,?,?,?,?)";
	
	private final String UPDATE_COMMENT_SQL = 
		"UPDATE ALERT " +
		"SET DESCRIPTION=?,LAST_UPDATE_TX_ID=?,LAST_UPDATE_DT=? " +
		"WHERE ALERT_ID=?";
	
	private final String UPDATE_TASK_LUD_SQL = 
		"UPDATE TASKINSTANCE " +
		"SET TASKINSTANCE.LAST_UPDATE_DT=? " +
		"WHERE TASKINSTANCE.TASK_INSTANCE_ID=?";
	
	/**
	 * Numeric codes written to TASK_STATUS_TP_CD. The pending state selects its task with code 2.
	 */
	private static final int NEWSTATE = 1;
	private static final int PENDINGSTATE = 2;
	private static final int INPROGRESSSTATE = 3;
	private static final int COMPLETEDSTATE = 4;
	private static final int TERMINATEDSTATE = 5;
		
	protected Task task;
	private boolean defaultDone;
	
	protected SQLQuery query;
	
	public abstract STATE getState();
	
	public abstract boolean transition (STATE nextState) throws Exception;
	
	/**
	 * Every state shares the one query object held in QueueContext.
	 */
	protected SQLQuery getQuery()
	{
		return QueueContext.query;
	}
		
	/**
	 * The task's state object is replaced before the update runs, so it has already changed even
	 * if the update fails or matches no row. It returns true only when exactly one row was
	 * updated.
	 */
	protected boolean updateTaskStatus(long task_instance_id, STATE status) throws Exception
	{
		int rowCount = 0;
		
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		SQLInput input1 = null, input2 = null, input3 = null;
		
		switch(status)
		{
			case INPROGRESS:
				input1 = new SQLInput(1, INPROGRESSSTATE, Types.BIGINT);
				task.setCurrentState(new TaskInProgressState(task));
				break;
			case COMPLETED:
				input1 = new SQLInput(1, COMPLETEDSTATE, Types.BIGINT);
				task.setCurrentState(new TaskCompletedState(task));
				break;
			case TERMINATED:
				input1 = new SQLInput(1, TERMINATEDSTATE, Types.BIGINT);
				task.setCurrentState(new TaskTerminatedState(task));
				break;
		}
	
		input2 = new SQLInput(2, CurrentTimeUtilities.getCurrentTimeAsTimestamp(), Types.VARCHAR);
		input3 = new SQLInput(3, task_instance_id, Types.BIGINT);
		
		inputs.addElement(input1);
		inputs.addElement(input2);
		inputs.addElement(input3);
		
		rowCount = getQuery().executeUpdate(UPDATE_TASK_STATUS_SQL, inputs);
		
		return rowCount == 1;
	}
	
	/**
	 * Creates the task's progress comment row with the given id, "Batch Controller" as the user,
	 * and a fresh transaction id. The start and last-update dates come from two separate time
	 * calls.
	 */
	protected void addTaskComment(long comment_id, long task_instance_id,String comment) throws Exception
	{
		//ALERT_ID,INSTANCE_PK,CREATED_BY_USER,START_DT,DESCRIPTION,LAST_UPDATE_DT,LAST_UPDATE_USER,LAST_UPDATE_TX_ID
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		SQLInput input1 = new SQLInput(1, comment_id, Types.BIGINT);
		SQLInput input2 = new SQLInput(2, task_instance_id, Types.BIGINT);
		SQLInput input3 = new SQLInput(3, "Batch Controller", Types.VARCHAR);
		SQLInput input4 = new SQLInput(4, CurrentTimeUtilities.getCurrentTimeAsTimestamp(), Types.VARCHAR);
		SQLInput input5 = new SQLInput(5, comment, Types.VARCHAR);
		SQLInput input6 = new SQLInput(6, CurrentTimeUtilities.getCurrentTimeAsTimestamp(), Types.VARCHAR);
		SQLInput input7 = new SQLInput(7, "Batch Controller", Types.VARCHAR);
		SQLInput input8 = new SQLInput(8, getLastUpdateTxId(), Types.BIGINT);
				
		inputs.addElement(input1);
		inputs.addElement(input2);
		inputs.addElement(input3);
		inputs.addElement(input4);
		inputs.addElement(input5);
		inputs.addElement(input6);
		inputs.addElement(input7);
		inputs.addElement(input8);
		
		getQuery().executeUpdate(ADD_COMMENT_SQL, inputs);
	}
	
	/**
	 * Rewrites the description of the comment row identified by QueueContext.commentId. It returns
	 * true only when exactly one row matched.
	 */
	public boolean updateTaskComment(String comment) throws Exception
	{
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		SQLInput input1 = new SQLInput(1, comment, Types.VARCHAR);
		SQLInput input2 = new SQLInput(2, getLastUpdateTxId(), Types.BIGINT);
		SQLInput input3 = new SQLInput(3, CurrentTimeUtilities.getCurrentTimeAsTimestamp(), Types.VARCHAR);
		SQLInput input4 = new SQLInput(4, QueueContext.commentId, Types.BIGINT);
		
		inputs.addElement(input1);
		inputs.addElement(input2);
		inputs.addElement(input3);
		inputs.addElement(input4);
	
		return getQuery().executeUpdate(UPDATE_COMMENT_SQL, inputs) == 1;
	}
	
	/**
	 * Touches only LAST_UPDATE_DT, leaving the status as it is, and returns true when one row
	 * matched.
	 */
	public boolean updateTaskLUD(long taskid) throws Exception
	{
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		SQLInput input1 = new SQLInput(1, CurrentTimeUtilities.getCurrentTimeAsTimestamp(), Types.VARCHAR);
		SQLInput input2 = new SQLInput(2, taskid, Types.BIGINT);
		
		inputs.addElement(input1);
		inputs.addElement(input2);
		
		return getQuery().executeUpdate(UPDATE_TASK_LUD_SQL, inputs) == 1;
	}
	
	
	/**
	 * Refuses the transition without any database work, returning false.
	 */
	protected boolean inCompatibleStateTransition() throws Exception
	{
		return false;
	}

	public boolean isDefaultDone() {
		return defaultDone;
	}

	public void setDefaultDone(boolean defaultDone) {
		this.defaultDone = defaultDone;
	}
	
	/**
	 * Takes a new id from NumericIDGenerator on each call, so every write carries its own
	 * transaction id.
	 */
	private long getLastUpdateTxId()
	{
		return NumericIDGenerator.generateID(18);
	}

}
