package com.pelvaro.cpbm.workflow.activity;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;

/**
 * Adds task creation to AbstractActivity.run for activities that wait on a person.
 */
public abstract class AbstractManualActivity extends AbstractActivity {

    /*
     * RUN
     * 
     * @see com.pelvaro.cpbm.workflow.activity.AbstractActivity#run(com.pelvaro.cpbm.core.workflow.model.
     * BusinessTransaction, com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    public Activity.Status run(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException {

        // if the activity is waiting and has no task yet,
        // create a new Task
        Status status = super.run(businessTransaction, record);
        // A task is created at most once per record, and only on WAITING. Later WAITING runs keep
        // the existing task. A FAILURE from the threshold check never creates one.
        if (record.getTask() == null && Activity.Status.WAITING == status) {
            Task action = createAction(businessTransaction);
            record.setTask(action);
        }

        return status;
    }

    /**
     * Implement the action creation in each activity
     * 
     * @throws WorkflowActivityExecutionException
     */
    public abstract Task createAction(BusinessTransaction businessTransaction) throws WorkflowActivityExecutionException;
}
