/*
 * Acts as the terminated state of a task's state machine, where transition accepts only DEFAULT
 * and records why the task ended before marking the default step done. The shared static
 * QueueContext picks the path. A terminated queue gets a new comment with a fixed reason.
 * Otherwise the code first tries to update the task's comment with run statistics, and adds a
 * reason-only comment only if that update returns false.
 */
package com.ibm.mdm.batchframework.bulkprocessing.states;

import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;
import com.ibm.mdm.batchframework.bulkprocessing.utils.NumericIDGenerator;
import com.ibm.mdm.common.bulkprocessing.utils.BulkProcessingUtils;

public class TaskTerminatedState extends TaskState{

	public static final String copyright = "Licensed Materials -- Property of IBM\n" 
		+ "(c) Copyright IBM Corp. 2010\n" 
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final String ERROR_IN_PREVIOUS_TASK = "ERROR_IN_PREVIOUS_TASK";
	private BulkProcessingUtils utils = new BulkProcessingUtils(false);

	public TaskTerminatedState( Task task )
	{
		this.task = task;
	}



	@Override
	public   STATE getState()
	{

		return STATE.TERMINATED;
	}


	@Override
	public boolean transition( STATE nextState ) throws Exception
	{
		// Every target other than DEFAULT is passed to inCompatibleStateTransition.
		switch ( nextState )
		{
		
		case DEFAULT:
		{
		  return processDefault();
		}
		default:
		{
			return inCompatibleStateTransition();
		}
		}
	}


	private boolean processDefault() throws Exception
	{	
		/**
		 * Upon reaching this state the task has already failed because of errors in previous tasks.
		 * So, terminate it anyway after adding task comments, if any.
		 */
		if(QueueContext.terminated){
			// Passing 18 makes generateID pad to exactly 18 digits, which fits a non-negative
			// long.
			long comment_id = NumericIDGenerator.generateID(18);
			addTaskComment(comment_id, task.getTaskId(), utils.getCommentStringWithTerminationReasonOnly("Task is terminated due to error in previous task"));
		}else{			
			// A false result means no comment was updated, so a new one is added under the shared
			// QueueContext.commentId.
			if(!updateTaskComment(createTerminatedReason())){
 				String terminationReason = QueueContext.statistics.terminationReason;

 			    // A null reason passes through unchanged; a 620-character reason is cut to its
 			    // first 500.
 			    if( QueueContext.statistics.terminationReason!= null && QueueContext.statistics.terminationReason.length()>500){
 	    			terminationReason = terminationReason.substring(0, 500);
 	    		}
			
 			    addTaskComment(QueueContext.commentId , task.getTaskId(), utils.getCommentStringWithTerminationReasonOnly(terminationReason));
			}
		}
		
		setDefaultDone( true );
		 return isDefaultDone();
	}
 	
	private String createTerminatedReason() {
		String terminationReason = QueueContext.statistics.terminationReason;

	    if( QueueContext.statistics.terminationReason!= null && QueueContext.statistics.terminationReason.length()>500){
			terminationReason = terminationReason.substring(0, 500);
		}
 
		// The comment joins request, success and failure counts, the last processed entity id,
		// elapsed time and the trimmed reason.
		String commentStr = utils.getCommentStringWithTerminationReason(QueueContext.statistics.requestCount,
					  					QueueContext.statistics.successResponseCount,
					  					QueueContext.statistics.failedResponseCount,
					  					QueueContext.statistics.lastProcessedEntityId,
					  					QueueContext.statistics.getElapsedTime(),
					  					terminationReason);
									
		return commentStr;
		  
	}

}
