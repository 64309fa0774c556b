/*
 * Consumes responses on the writer side of task-based bulk processing, counting each as a success
 * or failure by its ResultCode element and logging it to the matching response log. Only add()
 * does work; the reading and lifecycle methods return fixed values. State is shared with the
 * searcher queue through QueueContext: once the reader has flagged its input as exhausted and
 * response counts reach the request count, add() writes the final progress comment to the task,
 * raises isWriterQueueEmpty to release the reader and resets the statistics.
 */
package com.ibm.mdm.batchframework.bulkprocessing.queue;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.batchframework.queue.BatchMessage;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.common.bulkprocessing.utils.BulkProcessingUtils;

public class TaskBasedWriterQueue implements IQueue{

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n" +
            "(c) Copyright Example Vendor 2010\n" +
            "US Government Users Restricted Rights - " +
            "Use, duplication or disclosure restricted by GSA ADP" +
            " Schedule Contract with Example Vendor.";

    private boolean empty;
    /**
     * Tags delimiting the status in a response; getRespStatus reads the text between them.
     */
    private String RESULTCODE_START="<ResultCode>";
    private String RESULTCODE_CLOSE="</ResultCode>";

    private String SUCCESS="SUCCESS";

    BulkProcessingUtils utils = null;

    public TaskBasedWriterQueue(){
        utils = new BulkProcessingUtils(false);
    }

    @Override
    public synchronized void add(IMessage msg) throws QueueException {

        QueueContext.isDue();
       if (isSuccess(msg)){
           QueueContext.statistics.successResponseCount++;
       }else{
       	QueueContext.statistics.failedResponseCount++;
       }
       ((BatchMessage)msg).setMessageID(QueueContext.statistics.successResponseCount + QueueContext.statistics.failedResponseCount);
        try {
            
            // Task end: the reader has run out of keys and every request sent has a response, so
            // this is the last add() for the task.
            if (QueueContext.isReaderQueueEmpty &&
                    (QueueContext.statistics.failedResponseCount +
                            QueueContext.statistics.successResponseCount >=
                                    QueueContext.statistics.requestCount)){

                String comment = constructComment();

                QueueContext.task.updateTaskComment(comment);

            if (QueueContext.activityLogger.isInfoEnabled()){
                QueueContext.activityLogger.info(
                        ResourceBundleHelper.resolve(
                        "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                        "LOG_MESSAGE_TASK_PROCESSING_FINISHED",
                        new Object[]{QueueContext.task.getTaskName(),
                        "task_instance_id="+QueueContext.task.getTaskId()}
                        ,null,false));
            }

                // Releases the searcher queue, which polls this flag before stepping the task
                // again.
                QueueContext.isWriterQueueEmpty = true;
                QueueContext.timeDue=false;
                QueueContext.statistics.resetStatistics();
            }

            // Intermediate progress update; timeDue is cleared here so one comment is written each
            // time it is raised.
            if (QueueContext.timeDue) {

                String comment = constructComment();
                QueueContext.task.updateTaskComment(comment);
                
                QueueContext.timeDue=false;
            }

        } catch (Exception e) {
            // Any failure, including one while updating the task comment, surfaces as a
            // QueueException carrying the original message.
            throw new QueueException(e.getMessage());
        }
    }

    private String constructComment(){
        return utils.getCommentString(QueueContext.statistics.estimatedVolume,
                QueueContext.statistics.successResponseCount, QueueContext.statistics.failedResponseCount, QueueContext.statistics.lastProcessedEntityId,QueueContext.statistics.getElapsedTime());
    }

    private boolean isSuccess(IMessage msg){

        boolean isSuccess=false;

        String resp = (String)msg.getMessageContent();

        // A null content counts as success; otherwise only a status equal to SUCCESS, ignoring
        // case, does.
        if (resp==null){
            isSuccess=true;
        }
        else {
            String status = getRespStatus(resp);
            if (SUCCESS.equalsIgnoreCase(status)){
                isSuccess=true;
            }
        }

        //Writes the response into the success/failure log.
        if (isSuccess){
            QueueContext.successfulResponseLogger.info(resp);
        }
        else{
            QueueContext.failedResponseLogger.info(resp);
        }

        return isSuccess;
    }

    private String getRespStatus(String resp){

        String status;
        // Example: "<ResultCode>SUCCESS</ResultCode>" gives start 12 and end 19, so the status is
        // SUCCESS; a missing closing tag gives end -1, substring throws and the status becomes
        // FATAL, counted as failure.
        int start = resp.indexOf(RESULTCODE_START)+RESULTCODE_START.length();
        int end = resp.indexOf(RESULTCODE_CLOSE);

        try {
            status = resp.substring(start,end);
        } catch (StringIndexOutOfBoundsException e) {
            status="FATAL";
        }
        return status.trim();
    }

    @Override
    public void clear() {
    }

    @Override
    public void close() throws QueueException {

    }

    @Override
    public boolean isEmpty() {

        // Always reports non-empty, since this queue is only written to.
        return false;
    }

    @Override
    public boolean open(String urlPath) throws QueueException {

        return true;
    }

    @Override
    public IMessage remove(){

        // Nothing is ever read back from this queue.
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    private void setEmpty(boolean isEmpty) {
        this.empty = isEmpty;
    }
}
