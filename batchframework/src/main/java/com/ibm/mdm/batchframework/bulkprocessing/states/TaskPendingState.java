/*
 * Prepares a task instance that is waiting to run. On a DEFAULT transition it loads the task's
 * definition, parameters and work basket, and applies any per-service configuration override. It
 * then counts the matching entities, inserts a progress comment and runs the entity query, whose
 * rows are written to a file behind a reader. Results go into static QueueContext fields
 * (commentId, statistics, rs, writer, reader) that later states read. A successful run moves the
 * task to INPROGRESS and any false step moves it to TERMINATED, both through the base class's
 * status update.
 */
package com.ibm.mdm.batchframework.bulkprocessing.states;

import com.dalmeto.base.util.StringUtils;
import com.dalmeto.batchframework.BatchController;
import com.dalmeto.batchframework.configuration.BatchProperties;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;
import com.ibm.mdm.batchframework.bulkprocessing.dao.ResultSetFileReader;
import com.ibm.mdm.batchframework.bulkprocessing.dao.ResultSetFileWriter;
import com.ibm.mdm.batchframework.bulkprocessing.dao.SQLInput;
import com.ibm.mdm.batchframework.bulkprocessing.utils.CurrentTimeUtilities;
import com.ibm.mdm.batchframework.bulkprocessing.utils.NumericIDGenerator;
import com.ibm.mdm.common.bulkprocessing.utils.BulkProcessingUtils;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TaskPendingState extends TaskState
{
	public final static String copyright = "Licensed Materials -- Property of Example Vendor\n" +
	"(c) Copyright Example Vendor 2010, 2011\n" +
	"US Government Users Restricted Rights - Use, duplication or disclosure "+
	"restricted by GSA ADP Schedule Contract with Example Vendor.";
	
	/**
	 * Joins the task instance to its definition, metadata and alert rows. Placeholder 1 is the
	 * task instance id and placeholder 2 the status code; populateTask reads only the first row
	 * returned.
	 */
	private final String TASK_QUERY_STRING = 
		"SELECT " +
			"TASKDEFINITION.TASK_LAUNCH_ACTION_DATA AS REQUEST_XML," +
			"CDMETADATAINFOTP.METADATA_KEY AS COLUMN_CLAUSE," +
			"ALERT.DESCRIPTION AS TASK_PARAMETERS, " +
			"TASKDEFINITION.TASK_NAME AS TASK_NAME, " +
			"TASKINSTANCE.WORKBASKET_ID AS WORKBASKET, " +
			"TASKDEFINITION.TASK_DEFINITION_ID AS TASK_DEFINITION_ID " +
		"FROM " +
			"TASKINSTANCE, " +
			"TASKROLEASSOC, " +
			"TASKDEFINITION, " +
			"ALERT," +
			"CDMETADATAINFOTP " +
		"WHERE " +
			"TASKINSTANCE.TASK_ROLE_ASSOC_ID=TASKROLEASSOC.TASK_ROLE_ASSOC_ID " +
			"AND TASKROLEASSOC.TASK_DEFINITION_ID=TASKDEFINITION.TASK_DEFINITION_ID " +
			"AND CDMETADATAINFOTP.METADATA_INFO_TP_CD=TASKDEFINITION.METADATA_INFO_TP_CD " +
			"AND ALERT.INSTANCE_PK=TASKINSTANCE.TASK_INSTANCE_ID " +
			"AND ALERT.ENTITY_NAME='TASKINSTANCE' " +
			"AND TASKINSTANCE.TASK_INSTANCE_ID=? " +
			"AND TASKINSTANCE.TASK_STATUS_TP_CD=? " +
		"ORDER BY TASKINSTANCE.PRIORITY_TP_CD";	
				
	private final String TASK_COMMENT_QUERY_STRING = 
		"SELECT A.DESCRIPTION, A.ALERT_ID FROM ALERT A WHERE A.ENTITY_NAME='TASKINSTANCE' AND A.INSTANCE_PK=?";
	
	
	/**
	 * Resource-bundle keys used as termination reasons when the alert row is missing or the work
	 * basket is blank.
	 */
	private static final String ERROR_EMPTY_TASK_COMMENT_BOBJ = "ERROR_EMPTY_TASK_COMMENT_BOBJ";
	private static final String ERROR_EMPTY_WORKBASKET_BOBJ = "ERROR_EMPTY_WORKBASKET_BOBJ";	
	
	/**
	 * Holds the SQL parameters collected while a query is built, which getSQLInputs reads back
	 * afterwards.
	 */
	protected BulkProcessingUtils utils;
	
	public TaskPendingState(Task task)
	{
		this.task = task;
		utils = new BulkProcessingUtils(false);
	}
	
	@Override
	public STATE getState() {
		return STATE.PENDING;
	}

	@Override
	public boolean transition(STATE nextState) throws Exception {
		
		switch(nextState)
		{
			case DEFAULT:
				//Query into entity ids, init reader and writer
				try
				{
					// The result is stored so isDefaultDone, and the branch below, can decide
					// between INPROGRESS and TERMINATED.
					setDefaultDone(processDefault());
				}
				catch(Exception e)
				{
					// Catching Exception first lets ordinary failures reach the caller unchanged,
					// so only non-Exception Throwables reach the branch below.
					throw e;
				}
				catch(Throwable e)
				{
					// Throwables that are not Exceptions are logged and stop the whole process
					// instead of reaching the caller.
					QueueContext.activityLogger.error(e);
					System.exit(-1);
				}
				
				if(this.isDefaultDone()==true)
				{
					return transitToInprogress();
				}
				else 
				{
					return transitToTerminated();
				}
				
			case INPROGRESS:
				return transitToInprogress();
										
			case TERMINATED:
				return transitToTerminated();
			default:
				return inCompatibleStateTransition();
		}
	}

	/**
	 * Logs at info level only when it is enabled, then returns true only if exactly one
	 * TASKINSTANCE row took the new status.
	 */
	private boolean transitToTerminated() throws Exception
	{
		if (QueueContext.activityLogger.isInfoEnabled()) {
			QueueContext.activityLogger.info(ResourceBundleHelper
					.resolve(
							"com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings","LOG_MESSAGE_TASK_IS_TERMINTATED", 
							new Object[]{String.valueOf(task.getTaskId())}, null, false));
		}
		
		
		
		return updateTaskStatus (task.getTaskId(), STATE.TERMINATED);
	}
	
	private boolean transitToInprogress() throws Exception
	{
		if (QueueContext.activityLogger.isInfoEnabled()) {
			QueueContext.activityLogger.info(ResourceBundleHelper
					.resolve(
							"com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings","LOG_MESSAGE_TASK_IN_PROGRESS", 
							new Object[]{String.valueOf(task.getTaskId())}, null, false));
		}
		
		
		return updateTaskStatus (task.getTaskId(), STATE.INPROGRESS);
	}
		
	/**
	 * The order matters. The comment id is stored before the comment is inserted, so later
	 * updateTaskComment calls target that row. populateTask must succeed first because every later
	 * step reads the search clause, parameters and request template it sets.
	 */
	private boolean processDefault() throws Throwable
	{
		//generate comment id
		long comment_id = NumericIDGenerator.generateID(18);
		QueueContext.commentId = comment_id;
		
		//Load the task definition and parameters for the task instance 
		if(!populateTask(task.getTaskId()))
			return false;		
		
		//process the task context
		setRuntimeCharacteristics();
		
		//Statistics
		QueueContext.statistics.resetStatistics();
		HashMap<String, Object> map = task.getParameters();
		
		long count = countEntities(map);
		QueueContext.statistics.setEstimatedVolume(count);
		// The first comment reports the estimated volume with all progress counters at zero.
		String comment = utils.getCommentString(count, 0L, 0L, 0L, QueueContext.statistics.getElapsedTime());
		addTaskComment(comment_id, task.getTaskId(),comment);
		
		//Initialize the result set
		//1. Fetch result set 
		//2. Write ids into file
		//3. Initialize the reader
		QueueContext.rs = getResultSet(map);
		if(QueueContext.rs != null)
		{
			String metadata_key = task.getSearchClause();			
			// Keeps the text after the first dot: "CONTACT.CONT_ID" gives "CONT_ID". With no dot,
			// indexOf returns -1, so substring(0) keeps the whole key.
			String key = metadata_key.substring(metadata_key.indexOf(".")+1);
			QueueContext.writer = new ResultSetFileWriter(task);
			// The writer dumps the key column of the result set to a file, and the reader is built
			// on what writeToFile returns.
			QueueContext.reader = new ResultSetFileReader(QueueContext.writer.writeToFile(QueueContext.rs, key));
			return true;
		}
		else
		{
			return false;
		}			
	}
	
	/**
	 * Reads the property "bulkProcessing.runtime.override.<service>" and splits it on ";" with
	 * each token trimmed. For example, "a=1; b=2" becomes ["a=1", "b=2"], which is handed to the
	 * controller. A failed lookup leaves the value null, so no override is applied.
	 */
	private void setRuntimeCharacteristics()
	{
		String taskDefinitionRuntimeOverride = null;
		String serviceName = getServiceName(task.getXmlRequestTemplate());
		if (serviceName != null)
		{
			try
			{
				taskDefinitionRuntimeOverride = BatchProperties.getProperty("bulkProcessing.runtime.override." + serviceName);
			}
			catch (Exception e)
			{
				
			}
			
			if ((taskDefinitionRuntimeOverride != null))
			{
				List<String> taskDefinitionRuntimeOverrideList = new ArrayList<String>();
				StringTokenizer st = new StringTokenizer(taskDefinitionRuntimeOverride, ";");
				while (st.hasMoreElements())
				{
					taskDefinitionRuntimeOverrideList.add(st.nextToken().trim());
				}
				BatchController.getController().overrideConfiguration(taskDefinitionRuntimeOverrideList);
				if (QueueContext.activityLogger.isInfoEnabled()) 
				{
					QueueContext.activityLogger.info(ResourceBundleHelper
							.resolve(
									"com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings","LOG_MESSAGE_TASK_CONFIGURATION_IS_APPLIED", 
									new Object[]{taskDefinitionRuntimeOverride}, null, false));
				}
			}
		}
	}
	
	/**
	 * Tries TCRMTxType, then DWLTxType, and returns the trimmed text between the first opening and
	 * closing tags. It returns null if neither pair is found in order.
	 */
	private String getServiceName(String xmlRequestTemplate)
	{
		String[] serviceNameTags = {"TCRMTxType", "DWLTxType"};
		int idx1 = -1;
		int idx2 = -1;
		for (String serviceNameTag : serviceNameTags)
		{
			idx1 = xmlRequestTemplate.indexOf("<" + serviceNameTag + ">");
			idx2 = xmlRequestTemplate.indexOf("</" + serviceNameTag + ">");
			if (idx1 > 0)
			{
				// Skips past the opening tag, whose length is the tag name plus "<" and ">". For
				// "<x><DWLTxType> getParty </DWLTxType>", idx1 goes from 3 to 14, and the trimmed
				// result is "getParty".
				idx1 += (2 + serviceNameTag.length());
				if (idx2 > idx1)
				{
					return xmlRequestTemplate.substring(idx1, idx2).trim(); 
				}
			}
		}
		return null;
	}
	
	/**
	 * Binds the task id and status code 2, which matches PENDINGSTATE in the base class, so only a
	 * pending instance is loaded. It returns false, setting a termination reason where one is
	 * known, if nothing usable is found.
	 */
	private boolean populateTask(long task_instance_id) throws Throwable
	{
		ResultSet rs = null;
		
		//Query Input
		SQLInput input1 = new SQLInput(1, task_instance_id, Types.BIGINT);
		SQLInput input2 = new SQLInput(2, "2", Types.BIGINT);
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		inputs.addElement(input1);
		inputs.addElement(input2);
		
		rs = getQuery().executeQuery(TASK_QUERY_STRING, inputs);
		if(rs.next())
		{			
			//Set the value into task
			task.setSearchClause(rs.getString("COLUMN_CLAUSE"));
			
			
			task.setXmlRequestTemplate(rs.getString("REQUEST_XML"));
			task.setTaskDefinitionId(rs.getLong("TASK_DEFINITION_ID"));
			
			//parse the task parameters
			String task_params = rs.getString("TASK_PARAMETERS");
			
			try
			{
				// Parse failures arrive as RuntimeExceptions whose message is a bundle key,
				// possibly with a "#" parameter, and are rethrown as localized Exceptions.
				task.setParameters(utils.parseDynamicParams(task_params));
			}
			catch(RuntimeException e)
			{
				String errorMsg = resolveErrorMessage(e.getMessage());
				throw new Exception(errorMsg);
			}
					
			//set the work basket
			String work_basket = rs.getString("WORKBASKET");
			// A blank work basket stops the task. The termination reason is recorded so it can be
			// reported, and the result set is closed first.
			if(!StringUtils.isNonBlank(work_basket))
			{
				//"Work Basket Id cannot be blank"
				QueueContext.statistics.terminationReason = ResourceBundleHelper
																.resolve(
																		"com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",ERROR_EMPTY_WORKBASKET_BOBJ,
																			 null, false);
				
				//Clean up
				rs.close();
				rs = null;
				
				return false;
			}			
			
			//set the task name
			task.setTaskName(rs.getString("TASK_NAME"));
			return true;
		}
	
		//query failed; check for empty-alert
		String empty_alert_detect_sql = 
			"SELECT " +
			"ALERT.DESCRIPTION AS TASK_PARAMETERS " +			
		"FROM " +
			"TASKINSTANCE, " +			
			"ALERT " +		
		"WHERE " +			
			"ALERT.INSTANCE_PK=TASKINSTANCE.TASK_INSTANCE_ID " +
			"AND ALERT.ENTITY_NAME='TASKINSTANCE' " +
			"AND TASKINSTANCE.TASK_INSTANCE_ID=? " +
			"AND TASKINSTANCE.TASK_STATUS_TP_CD=? " +
		"ORDER BY TASKINSTANCE.PRIORITY_TP_CD";	
		
		// Drops the definition, role and metadata joins to find out whether the instance has no
		// alert row at all. Only in that case is a termination reason set and the connection
		// closed. Otherwise it returns false with no reason.
		rs = getQuery().executeQuery(empty_alert_detect_sql, inputs);
		boolean emptyAlert = false;
		if(!rs.next())
		{
			emptyAlert = true; 
		}
		
		if(emptyAlert == true)
		{
			QueueContext.statistics.terminationReason = ResourceBundleHelper
															.resolve(
																	"com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings", ERROR_EMPTY_TASK_COMMENT_BOBJ,
																	null, false);
			rs.close();		
			getQuery().closeConnection();
			return false;
		}
		
		//clean up and return
		rs.close();
		rs = null;
		return false;
	}
	
	/**
	 * Uses the SQL override when one is supplied, and otherwise builds a DISTINCT select on the
	 * search clause from the task parameters. Build errors are localized like parse errors.
	 */
	private ResultSet getResultSet(HashMap<String, Object> map) throws Throwable
	{
		String sql = null;
		ResultSet rs = null;
		try
		{
			if(utils.isSQLProvided())
				sql = utils.getParamedSQLOveride(map, false);
			else
			{
				sql = utils.createDynamicSQL(
								"Distinct " + task.getSearchClause(),										    						  
										map, false);
			}
		}
		catch(RuntimeException e)
		{
			String errorMsg = resolveErrorMessage(e.getMessage());
			throw new Exception(errorMsg);
		}
		
		// retrieve current time and replace the CURRENT_TIMESTAMP function call
		sql = convertCurrentTime(sql);
		
		Vector<SQLInput> inputs = getSQLInputs();
		rs = getQuery().executeQuery(sql, inputs, true);
		
		return rs;
	}

	/**
	 * Builds the counting variant of the same query and returns column 1 of its first row as an
	 * int, which the caller widens to long for the estimated volume.
	 */
	private int countEntities(HashMap<String, Object> map) throws Throwable {
		
		ResultSet rs = null;
		int count = 0;
		
		String sql = null;
		try
		{
			if(utils.isSQLProvided())
				sql = utils.getParamedSQLOverideForCount(map, false);
			else
			{			
				sql = utils.createDynamicSQL(utils.getCountClause(task.getSearchClause()),										    						  
										map, false);
			}
		}
		catch(RuntimeException e)
		{
			String errorMsg = resolveErrorMessage(e.getMessage());
			throw new Exception(errorMsg);
		}
		
		// retrieve current time and replace the CURRENT_TIMESTAMP function call
		sql = convertCurrentTime(sql);
		
		// Must follow SQL generation because the parameters come from utils, which collects them
		// while the SQL is built.
		Vector<SQLInput> inputs = getSQLInputs();
		rs = getQuery().executeQuery(sql, inputs);
		rs.next();
		count = rs.getInt(1);
		rs.close();
		return count;
	}
	
	/**
	 * Turns the collected parameters into 1-based positional inputs in list order, so the first
	 * parameter binds to placeholder 1.
	 */
	private Vector<SQLInput> getSQLInputs()
	{		
		Vector<SQLInput> inputs = new Vector<SQLInput>();
		List<Object> sqlParams = utils.getSQLParams();
		for(int j = 0;j < sqlParams.size();j++) 
		{
			Object paramValue = sqlParams.get(j);
			SQLInput input = new SQLInput(j+1, paramValue);
			inputs.add(input);
		}
		return inputs;
	}
	
	/**
	 * Replaces every CURRENT_TIMESTAMP with one quoted literal taken at call time. For example, "D
	 * < CURRENT_TIMESTAMP" becomes "D < '<now>'". The count query and the result query each take
	 * their own time.
	 */
	private String convertCurrentTime(String sql) {
		String convertedSql = sql;
		
		if (sql.contains("CURRENT_TIMESTAMP")) {
			// current_timestamp was called in sql
			String currentTime = CurrentTimeUtilities.getCurrentTimeAsTimestamp();
			convertedSql = sql.replace("CURRENT_TIMESTAMP", "'" + currentTime + "'");
		}
		
		return convertedSql;
	}
	
	/**
	 * Splits "KEY#value" at the first "#" into a bundle key and one parameter: "ERR_X#42" resolves
	 * ERR_X with "42". Without "#", the whole message is the key and the parameter is empty.
	 */
	private String resolveErrorMessage(String originalMsg)
	{
		String msg = "";
		String parm = "";
		if(originalMsg.contains("#"))
		{
			msg = originalMsg.substring(0, originalMsg.indexOf("#"));
			parm = originalMsg.substring(originalMsg.indexOf("#")+1);			
		}
		else
		{
			msg = originalMsg;
		}
		
		String errorMsg = ResourceBundleHelper
							.resolve(
									"com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings", msg,
										new Object[]{parm}, null, false);
		return errorMsg;
	}	
	
}
