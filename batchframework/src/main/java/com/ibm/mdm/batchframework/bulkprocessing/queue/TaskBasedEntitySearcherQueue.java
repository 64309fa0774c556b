/*
 * Feeds the batch framework's reader side with request messages built from tasks held in the
 * shared QueueContext, not from a message store. open() asks the context to load tasks. Each
 * remove() uses the current task, or launches the next one from the task stack (refilling the
 * stack from the per-process map when it runs dry), and steps it through processTask until some
 * task leaves a message in QueueContext.msg. Coordination with the writer queue goes through
 * static QueueContext flags: when a task's input is exhausted this queue raises isReaderQueueEmpty
 * and waits until the writer raises isWriterQueueEmpty.
 */
package com.ibm.mdm.batchframework.bulkprocessing.queue;

import com.dalmeto.batchframework.exception.QueueException;
import com.dalmeto.batchframework.interfaces.IMessage;
import com.dalmeto.batchframework.interfaces.IQueue;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.QueueContext;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;
import com.ibm.mdm.batchframework.bulkprocessing.states.TaskPendingState;
import com.ibm.mdm.batchframework.bulkprocessing.states.TaskState;

import java.util.Iterator;
import java.util.Set;

/**
 * A non-consumable IQueue for task based operations. <br>
 * Tasks are taken from the task stacks held in QueueContext and driven through their states;
 * each call to remove() returns the next request message produced by the current task.
 */

public class TaskBasedEntitySearcherQueue implements IQueue {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
            + "(c) Copyright Example Vendor 2010\n"
            + "US Government Users Restricted Rights - "
            + "Use, duplication or disclosure restricted by GSA ADP"
            + " Schedule Contract with Example Vendor.";

    /**
     * Reported by isEmpty(); cleared by open() and set by clear() or when remove() finds no
     * further task.
     */
    private boolean empty;

    private QueueContext bpContext;

    // a flag indicates whether there are any task left in taskStack and taskStackMap
    private boolean  noTaskFound = false;

    private static final String ERROR_PROCESSING_TASKS = "ERROR_PROCESSING_TASKS";
    private static final String NO_TASK_FOUND = "NO_TASK_FOUND";
    private static final String ERROR_OPENING_QUEUE = "ERROR_OPENING_QUEUE";
    private static final String ERROR_TRANSIT_TASK = "ERROR_TRANSITIONING_TASK_TO_TERMINATED";


    public TaskBasedEntitySearcherQueue() {
        empty = false;
        // State read through this reference and through QueueContext's static fields is the same
        // state the writer queue updates.
        bpContext = QueueContext.getInstance(); //singleton

    }

    /**
     * Nothing is ever enqueued: messages come only from the tasks, so incoming messages are
     * dropped.
     */
    @Override
    public void add(IMessage msg) throws QueueException {

    }

    @Override
    public void clear() {
        // Only flips the flag; the tasks and stacks in QueueContext are left untouched.
        setEmpty(true);
    }

    @Override
    public void close() throws QueueException {
        // Closes the query held in the shared context, not anything owned by this instance.
        QueueContext.query.close();
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
	public synchronized boolean open(String urlPath) throws QueueException {
        // Reset first so a reopened queue reports non-empty even if loading the tasks then fails.
        setEmpty(false);
        boolean taskExist=false;

        try {
            // A false result or an exception leaves taskExist false, so the caller sees nothing to
            // run; both cases are only logged, never rethrown.
            taskExist = bpContext.initializeTasks();
            if (!taskExist){
                QueueContext.activityLogger.warn(ResourceBundleHelper.resolve(
                        "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                        NO_TASK_FOUND,null,false));}

        } catch (Exception e) {
            QueueContext.activityLogger.error(ResourceBundleHelper.resolve(
                    "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                    ERROR_OPENING_QUEUE,
                    new Object[]{e.getLocalizedMessage()} ,null,false));
        }

        return taskExist;
    }

    @Override
    public synchronized IMessage remove() throws QueueException {

        Task task=null;
        try {

            // On the first call, or after the current task was cleared, a task is picked before
            // processing; if none exists the queue marks itself empty and returns null.
            if (QueueContext.task == null) {
                //initialization of the task launch
                this.initializeTaskLaunch();
                if (QueueContext.task==null) {
                    setEmpty(true);
                    return null;
                }
                else {
                    if (QueueContext.activityLogger.isInfoEnabled()){
                        QueueContext.activityLogger.info(
                                ResourceBundleHelper.resolve(
                                "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                                "LOG_MESSAGE_TASK_PROCESSING_STARTED",
                                new Object[]{QueueContext.task.getTaskName(),
                                "task_instance_id="+QueueContext.task.getTaskId()}
                                ,null,false));
                    }

                }
            }

            task=QueueContext.task;
            // Advances the current task by one step; an in-progress task normally reads one key
            // here and leaves a request in QueueContext.msg.
            this.processTask(task);

            // A null message means the current task produced nothing on this step, so the next
            // task is launched and stepped until some task yields a message or none are left.
            while (QueueContext.msg == null) {
                this.initializeTaskLaunch();
                if (noTaskFound){
                    setEmpty(true);
                    return null;
                }

                task=QueueContext.task;
                if (QueueContext.activityLogger.isInfoEnabled()){
                    QueueContext.activityLogger.info(
                            ResourceBundleHelper.resolve(
                            "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                            "LOG_MESSAGE_TASK_PROCESSING_STARTED",
                            new Object[]{QueueContext.task.getTaskName(),
                            "task_instance_id="+QueueContext.task.getTaskId()}
                            ,null,false));
                }
                this.processTask(task);
            }

            // Counted only when a message is returned; the writer compares its response totals
            // against this number to detect the end of a task.
            QueueContext.statistics.requestCount++;

        } catch (Exception e) {
            // Errors are logged, not rethrown; the method then returns whatever message is
            // currently in the context.
            QueueContext.activityLogger.error(ResourceBundleHelper.resolve(
                    "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                    ERROR_PROCESSING_TASKS,
                    new Object[]{e.getLocalizedMessage()} ,null,false));
        }

        return QueueContext.msg;

    }

    /**
     * This method process the task and set its task state.
     * If the task was just happened the transition from PENDING to INPROGRESS it will start the
     * timer to measure how long the task took.
     */

    private void processTask(Task task) throws Exception{

        // Timer and start time are reset only on a task's first step, so the elapsed time covers
        // the whole task.
        if (task.getCurrentState() == STATE.PENDING){
            QueueContext.startTimer();
            QueueContext.statistics.resetStartTime();
        }

        task.performTask();

        // A terminated task raises the shared terminated flag, which makes initializeTaskLaunch
        // mark every task left in the current stack as terminated.
        if (task.getCurrentState() == STATE.TERMINATED &&
                task.isCurrentStateDefaultDone()){
            QueueContext.terminated = true;
            QueueContext.stopTimer();

        }

        // Input is exhausted: announce it to the writer, then block until the writer reports that
        // all responses for this task are in.
        if (task.getCurrentState() == STATE.INPROGRESS &&
                task.isCurrentStateDefaultDone()){
            QueueContext.isReaderQueueEmpty = true;

            // Polls every refresh_interval milliseconds; the wait is skipped when requestCount is
            // 0, since no response would ever arrive to release it.
            while (!QueueContext.isWriterQueueEmpty &&
                    QueueContext.statistics.requestCount !=0){
                Thread.sleep(QueueContext.refresh_interval);
            }

            // Both flags are reset so the next task starts with a fresh reader and writer
            // handshake.
            QueueContext.isReaderQueueEmpty = false;
            QueueContext.isWriterQueueEmpty = false;
            QueueContext.stopTimer();
            QueueContext.rs = null;
            // The task is stepped again only after the writer has drained, so whatever follows the
            // in-progress phase happens after all responses are counted.
            task.performTask();
        }
    }

    /**
     * This method set up the Task Launch, this means grabs a task information if there
     * is a task in the task stack, looking for the next one between the TaskStackMap
     * otherwise is not a task between the task stack map leave QueueContext.task empty
     * and stack...
     *
     */

    private synchronized void initializeTaskLaunch() throws QueueException{

        // No map at all, or both the map and the stack are empty: nothing is left to launch.
        if (QueueContext.taskStackMap==null ||
                ((QueueContext.taskStackMap.size()<=0) &&
                        ( QueueContext.taskStack==null || (QueueContext.taskStack!=null &&
                        QueueContext.taskStack.size()<=0)))) {
            noTaskFound=true;
            return;
        }

        // The stack is refilled with the whole task list of one process id, the first key the
        // map's iterator returns; that entry is removed so it is not launched again.
        if ((QueueContext.taskStack==null ||
                QueueContext.taskStack.size()==0) &&
                QueueContext.taskStackMap.size()>0 ){
            //Removing the list of task associated to a process Id from the
            //map and replacing the stack for this list.
            Set<Long> processIds = QueueContext.taskStackMap.keySet();
            Iterator<Long> it = processIds.iterator();
            Long processId =it.next();
            if (processId!=null)
                QueueContext.taskStack = QueueContext.taskStackMap.remove(processId);
        }


        if (QueueContext.taskStack!=null &&
                QueueContext.taskStack.size()>0){

            //mark the tasks in the queue as terminated
            if (QueueContext.terminated){

                Task t;
                // Each task still in the stack is put through a PENDING to TERMINATED transition;
                // a failure for one task is logged with its id and the loop goes on with the rest.
                for (int i=0;i<QueueContext.taskStack.size();i++){
                    t = QueueContext.taskStack.get(i);
                    try {
                        TaskState tState = new TaskPendingState(t);
                        tState.transition(STATE.TERMINATED);
                    } catch (Exception e) {
                        QueueContext.activityLogger.error(ResourceBundleHelper.resolve(
                                "com.ibm.mdm.batchframework.bulkprocessing.nl.BulkProcessingStrings",
                                ERROR_TRANSIT_TASK, new Object[]{String.valueOf(t.getTaskId()),
                                        e.getLocalizedMessage()},null,false));
                    }
                }
            }

            // Popped after the loop, so when terminated is set the task returned here has also
            // been marked terminated.
            QueueContext.task=QueueContext.taskStack.pop();
        }else{
            // Reached when the list taken from the map was null or empty; noTaskFound ends the
            // loop in remove().
            QueueContext.task=null;
            this.noTaskFound=true;
        }

    }

    private void setEmpty(boolean empty) {
        this.empty = empty;
    }

    @Override
    public int size() {

        if (QueueContext.statistics!=null) {
            // Reports the estimated total volume of the task, truncated to int, not the number of
            // messages still pending; 0 before statistics exist.
            return (int) QueueContext.statistics.getEstimatedVolume();
        }
        else {
            return 0;
        }
    }

}
