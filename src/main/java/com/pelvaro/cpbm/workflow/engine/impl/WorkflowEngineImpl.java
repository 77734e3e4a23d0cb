/*
 * Advances stored workflows bucket by bucket and keeps each one's business transaction, which
 * shares the workflow's uuid, in step with it. run takes every NEW or RUNNING workflow, reloads
 * it, advances it with runWorkflow and saves it. runWorkflow executes the pending activities of
 * the current bucket and moves to the next bucket only when all of them succeed; it completes,
 * fails or errors the workflow and transaction as results come in. startWorkflow builds a new
 * workflow at bucket 0 from a named definition. The event queue is flushed after each successful
 * step and cleared after each failed one.
 */
package com.pelvaro.cpbm.workflow.engine.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.workflow.activity.Activity.Status;
import com.pelvaro.cpbm.workflow.engine.WorkflowEngine;
import com.pelvaro.cpbm.workflow.model.ActivityDefinition;
import com.pelvaro.cpbm.workflow.model.BucketDefinition;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.pelvaro.cpbm.workflow.model.WorkflowDefinition;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.pelvaro.cpbm.workflow.service.WorkflowService;
import com.vmops.event.listeners.EventQueue;
import com.vmops.service.DateTimeService;
import com.vmops.service.impl.AbstractService;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "workflowEngine")
public class WorkflowEngineImpl extends AbstractService implements WorkflowEngine {

    private static Logger logger = Logger.getLogger(WorkflowEngineImpl.class);

    @Autowired
    private WorkflowService workflowService;

    @Autowired
    private WorkflowDefinitionDAO workflowDefinitionDAO;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private EventQueue queue;

    @Override
    public void run() {

        logger.trace("### inside run");
        List<Workflow> workflows = workflowService.getWorkflows(new Workflow.State[] { Workflow.State.RUNNING, Workflow.State.NEW });
        for (Workflow workflow : workflows) {
            try {
                // Reloaded by uuid so that the state check and the run use the stored copy rather
                // than the snapshot from the list query.
                workflow = workflowService.locate(workflow.getUuid());
                // The state may have changed since the list was fetched, so workflows that are no
                // longer NEW or RUNNING are skipped.
                if (workflow.getState() != Workflow.State.RUNNING && workflow.getState() != Workflow.State.NEW) {
                    continue;
                }
                runWorkflow(workflow);
                workflowService.save(workflow);
            } catch (Exception e) {
                String errorMessage = "Caught exception while executing the workflow : " + workflow.getUuid() + ". Exception: " + e.getMessage();
                logger.warn(errorMessage);
            }
        }
    }

    /**
     * Recurses once per finished bucket. For example, with buckets 0 to 2 all succeeding, the
     * calls run 0, 1 and 2, then one more call at 2. That call finds no pending activities and
     * completes the workflow. currentBucket must be non-null because equals is called on it.
     */
    private void runWorkflow(Workflow workflow) {

        Long currentBucket = workflow.getCurrentBucket();
        Long maxBucket = workflowService.getMaxBucketOrder(workflow);

        // Only non-nullified activities of the current bucket that still await a result are run;
        // those already SUCCESS, ERROR or FAILURE drop out.
        List<WorkflowActivity> wfActivities = workflow.getWorkflowActivitiesOfStatus(new Status[] { Status.NEW, Status.WAITING, Status.IN_PROGRESS }, currentBucket, false);
        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflow.getUuid());

        // Completion needs both an empty pending list and the last bucket. An empty earlier bucket
        // falls through with toBeContinued still true and simply advances.
        if ((wfActivities == null || wfActivities.isEmpty()) && currentBucket.equals(maxBucket)) {
            workflow.setState(Workflow.State.COMPLETED);
            try {
                businessTransactionService.complete(businessTransaction);
                queue.flush();
            } catch (Exception e) {
                String errorMessage = "Caught exception while completing the transaction : " + businessTransaction.toString();
                logger.error(errorMessage, e);
                businessTransaction.setState(BusinessTransaction.State.ERROR);
                businessTransaction.setMemo(StringUtils.substring(errorMessage, 0, 1024));
                businessTransactionService.update(businessTransaction);
                queue.clear();
            }
            return;
        }

        // The first pass that has work to do promotes a NEW workflow and its transaction to
        // RUNNING.
        if (workflow.getState() == Workflow.State.NEW) {
            workflow.setState(Workflow.State.RUNNING);
            businessTransaction.setState(BusinessTransaction.State.RUNNING);
            businessTransactionService.update(businessTransaction);
        }

        // Stays true only while every activity returns SUCCESS. A WAITING or IN_PROGRESS result
        // halts advancement without an error, so the next call to run retries the same bucket.
        boolean toBeContinued=true;
        Status wfaStatus;
        for (WorkflowActivity workflowActivity : wfActivities) {
            try {
                wfaStatus = workflowService.execute(workflowActivity);
                queue.flush();
            } catch (Exception e) {
                String errorMessage = "Activity: [Name:"+workflowActivity.getName()+", uuid:"+workflowActivity.getUuid() +"]";
                logger.error(errorMessage, e);
                wfaStatus = Status.ERROR;
                if (e.getMessage() != null) {
                    errorMessage = errorMessage + ". Exception: " + e.getMessage();
                }
                workflow.setMemo(StringUtils.substring(errorMessage, 0, 1024));
                queue.clear();
            }
            // Read before setStatus overwrites it, to know whether this was the activity's first
            // execution.
            boolean isNewActivity=workflowActivity.getStatus()==Status.NEW;
            workflowActivity.setStatus(wfaStatus);
            // Last-run time and execution count are updated on every attempt, failed ones
            // included.
            workflowActivity.getActivityRecord().setLastRun(dateTimeService.getCurrentDate());
            workflowActivity.getActivityRecord().setNumberOfexecutions(workflowActivity.getActivityRecord().getNumberOfexecutions()+1);
            
            // The loop does not break here, so the remaining activities of the bucket still
            // execute; a later ERROR or FAILURE overwrites the state set by an earlier one.
            if (Status.ERROR == wfaStatus || Status.FAILURE == wfaStatus) {
                // An activity that fails on its first execution has its task link dropped.
                if(isNewActivity && workflowActivity.getActivityRecord().getTask()!=null){
                    workflowActivity.getActivityRecord().setTask(null);
                }
                if (Status.ERROR == wfaStatus) {
                    workflow.setState(Workflow.State.ERROR);
                    businessTransaction.setState(BusinessTransaction.State.ERROR);
                } else if (Status.FAILURE == wfaStatus){
                    workflow.setState(Workflow.State.FAILURE);
                    businessTransaction.setState(BusinessTransaction.State.FAILURE);
                    businessTransaction.setEndDate(dateTimeService.getCurrentDate());
                }
                businessTransactionService.update(businessTransaction);
                toBeContinued=false;
            }
            toBeContinued &= wfaStatus==Status.SUCCESS;
        }

        if (toBeContinued) {
            // For example, current 1 with maximum 3 moves to bucket 2 before recursing. When
            // current equals the maximum, the recursion reaches the completion branch.
            if (currentBucket < maxBucket) {
                workflow.setCurrentBucket(currentBucket + 1);
            } else if (currentBucket > maxBucket) {
                workflow.setState(Workflow.State.ERROR);
                workflow.setMemo("Illigal State: Current bucket cannot be greater than maximum number of buckets in a workflow");
                businessTransaction.setState(BusinessTransaction.State.ERROR);
                taskService.terminate(businessTransaction);
                businessTransactionService.update(businessTransaction);
                return;
            }
            runWorkflow(workflow);
        } else if (workflow.getState() == Workflow.State.ERROR || workflow.getState()==Workflow.State.FAILURE) {
            // The statuses checked here were already updated in the loop above, so only activities
            // that ended this pass WAITING or IN_PROGRESS are forced to ERROR.
            for (WorkflowActivity workflowActivity : wfActivities) {
                if (workflowActivity.getStatus() == Status.IN_PROGRESS || workflowActivity.getStatus()==Status.WAITING) {
                    workflowActivity.setStatus(Status.ERROR);
                }
            }
            taskService.terminate(businessTransaction);
        }
    }

    @Override
    public Workflow startWorkflow(String workflowDefinitionName) {

        WorkflowDefinition workflowDefinition = workflowDefinitionDAO.findByName(workflowDefinitionName);
        Workflow workflow = new Workflow();
        workflow.setCurrentBucket(0L);
        workflow.setWorkflowName(workflowDefinition.getName());
        for (BucketDefinition bucketDefinition : workflowDefinition.getBucketDefinitions()) {
            for (ActivityDefinition activityDefinition : bucketDefinition.getActivityDefinitions()) {
                
                // Each activity takes its bucket order from its bucket definition; that order is
                // later matched against the workflow's current bucket.
                WorkflowActivity activity = new WorkflowActivity(bucketDefinition.getOrder(), activityDefinition.getClassRef(), workflow, activityDefinition.getName(),
                        bucketDefinition.getName());
                activity.setWorkflow(workflow);
                workflow.getWorkflowActivities().add(activity);
            }
        }
        workflow = workflowService.createWorkflow(workflow);
        return workflow;
    }
}
