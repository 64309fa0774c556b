/*
 * Represents the completed state of a task. The only accepted transition is DEFAULT, which just
 * marks the state's default work as done and returns true; every other target goes to
 * inCompatibleStateTransition.
 */
package com.ibm.mdm.batchframework.bulkprocessing.states;

import com.ibm.mdm.batchframework.bulkprocessing.constants.STATE;
import com.ibm.mdm.batchframework.bulkprocessing.contexts.Task;

public class TaskCompletedState extends TaskState {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n" +
            "(c) Copyright Example Vendor 2010\n" +
            "US Government Users Restricted Rights - " +
            "Use, duplication or disclosure restricted by GSA ADP" +
            " Schedule Contract with Example Vendor.";

    public TaskCompletedState(Task task){
        this.task = task;
    }

    /**
     * A completed task has no work left, so the default step only records itself as done and
     * therefore returns true.
     */
    private boolean processDefault() throws Exception{
        setDefaultDone(true);
        return isDefaultDone();
    }

    @Override
    public STATE getState() {
        return STATE.COMPLETED;
    }

    @Override
    public boolean transition(STATE nextState) throws Exception{
         switch(nextState) {
           case DEFAULT:  return processDefault();
           default: return inCompatibleStateTransition(); //if transfer to PENDING, THIS IS ALSO AN INVALID TRANSFER.
         }
    }

 }
