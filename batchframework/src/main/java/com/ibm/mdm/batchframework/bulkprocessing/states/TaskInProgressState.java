/*
 * Handles a task in the in-progress state, where each DEFAULT transition turns one primary key
 * from the shared reader into a request message for the searcher queue. When the reader has no
 * more keys, the step clears QueueContext.msg, marks the default work done and raises
 * isReaderQueueEmpty for the writer. TERMINATED and COMPLETED transitions update the stored task
 * status through updateTaskStatus; any other target goes to inCompatibleStateTransition.
 */
package com.ibm.mdm.batchframework.bulkprocessing.states;

import com.dalmeto.batchframework.queue.BatchMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;

public class TaskInProgressState extends TaskState {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n" +
            "(c) Copyright Example Vendor 2010\n" +
            "US Government Users Restricted Rights - " +
            "Use, duplication or disclosure restricted by GSA ADP" +
            " Schedule Contract with Example Vendor.";

    public TaskInProgressState(Task task){
        this.task = task;
    }


    @Override
    public STATE getState() {
        return STATE.INPROGRESS;
    }

    @Override
    public boolean transition(STATE nextState) throws Exception{
         switch(nextState) {
           case DEFAULT:
               setDefaultDone(processDefault());
               if(isDefaultDone()){
                   // Signals the writer that no further requests will come, so it can close the
                   // task once the responses catch up.
                   QueueContext.isReaderQueueEmpty = true;
                   return true;
               } else {
                   // Returns false: a message was produced and the task stays in progress.
                   return isDefaultDone();
               }
           case TERMINATED:  return transitToTerminated();
           case COMPLETED:   return transitToCompleted();
           default: return inCompatibleStateTransition(); //if transfer to PENDING, THIS IS ALSO AN INVALID TRANSFER.
         }
    }

     private boolean transitToCompleted() throws Exception {
         return updateTaskStatus(task.getTaskId(), STATE.COMPLETED);
     }

    private boolean transitToTerminated() throws Exception{
        if (QueueContext.activityLogger.isInfoEnabled()){
          QueueContext.activityLogger.info(ResourceBundleHelper.resolve(
                "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                "LOG_MESSAGE_TASK_IS_TERMINTATED",
                new Object[]{String.valueOf(task.getTaskId())} ,null,false));
        }

        return  updateTaskStatus(task.getTaskId(), STATE.TERMINATED);
    }

    private boolean processDefault() throws Exception {
        String messageContent = null;

        String searchClause=task.getSearchClause();

        // The placeholder name is whatever follows the first dot, e.g. "c.CONT_ID" gives CONT_ID;
        // a clause without a dot yields the whole clause because indexOf returns -1.
        String key = searchClause.substring(searchClause.indexOf(".")+1);

        String primaryKey = QueueContext.reader.readNextLine();

        if (primaryKey!=null){
            // Only the first <<key>> occurrence is replaced, and replaceFirst treats that
            // placeholder as a regular expression.
            messageContent = task.getXmlRequestTemplate().replaceFirst("<<"+key+">>",primaryKey);

            BatchMessage message = new BatchMessage();
            message.setMessageContent(messageContent);
            message.setMessageOrigin(messageContent);

            // Keys must parse as a long; otherwise NumberFormatException propagates and
            // QueueContext.msg keeps its previous value.
            QueueContext.statistics.setLastProcessedEntityId(Long
					.parseLong(primaryKey));
            
            // The searcher queue takes the message from the context, not from this method's return
            // value.
            QueueContext.msg=message;
            QueueContext.requestLogger.info(messageContent);
            return false;
        }else{
            // End of input: a null message tells the searcher queue to look for another task.
            QueueContext.msg=null;
            setDefaultDone(true);
            return isDefaultDone();
        }
    }
}
