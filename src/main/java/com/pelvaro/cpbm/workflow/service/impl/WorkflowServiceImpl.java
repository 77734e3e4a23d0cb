/*
 * Manages workflows stored through WorkflowDAO: it lists, creates, merges and looks them up,
 * resets workflows that ended in ERROR or FAILURE, runs single activities and terminates
 * workflows. In execute, the activity's code is found at run time as an OSGi service whose bean
 * name equals the activity id, using the bundleContext field. That field is filled through
 * setBundleContext and must be set before execute is called. Resetting and running also update the
 * BusinessTransaction that shares the workflow's uuid, and running saves the activity's task
 * through TaskService.
 */
package com.pelvaro.cpbm.workflow.service.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDAO;
import com.pelvaro.cpbm.workflow.service.WorkflowService;
import com.vmops.service.DateTimeService;
import com.vmops.service.impl.AbstractService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.osgi.service.exporter.OsgiServicePropertiesResolver;
import org.springframework.osgi.util.OsgiServiceReferenceUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("workflowService")
public class WorkflowServiceImpl extends AbstractService implements WorkflowService, BundleContextAware {

    private static Logger        logger = Logger.getLogger(WorkflowServiceImpl.class);

    @Autowired
    private WorkflowDAO          workflowDAO;

    @Autowired
    private TaskService          taskService;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private DateTimeService      dateTimeService;

    /**
     * Injected through setBundleContext as a BundleContextAware bean; execute uses it to find and
     * release activity services.
     */
    private BundleContext        bundleContext;

    @Override
    @Transactional
    public List<Workflow> getRunningWorkflows() {
        // Wraps the single RUNNING state in an array so the same DAO query as getWorkflows can be
        // reused.
        return workflowDAO.getWorkflows(new Workflow.State[] {Workflow.State.RUNNING});
    }

    @Override
    @Transactional
    public List<Workflow> getWorkflows(Workflow.State[] states) {
        return workflowDAO.getWorkflows(states);
    }

    @Override
    @Transactional
    public Long getMaxBucketOrder(final Workflow wf) {
        logger.trace("### Entering getMaxBucketOrder(Workflow wf) wfid" + wf.getId());
        // A workflow with no activities yields 0 rather than reaching Collections.max, which
        // throws on an empty collection.
        if (wf.getWorkflowActivities().size() == 0) {
            return 0L;
        } else {
            // The comparator delegates to the buckets' own compareTo, so the activity picked is
            // one whose bucket compares highest; when several share that bucket, any of them gives
            // the same order.
            WorkflowActivity wfActivity = Collections.max(wf.getWorkflowActivities(),
                    new Comparator<WorkflowActivity>() {

                        @Override
                        public int compare(WorkflowActivity o1, WorkflowActivity o2) {
                            return o1.getBucket().compareTo(o2.getBucket());
                        }
                    });
            logger.trace("### Exiting getMaxBucketOrder(Workflow wf) wfid" + wf.getId());
            // The order is narrowed with intValue before being boxed as a Long, so the result
            // always lies within int range.
            return new Long(wfActivity.getBucket().getOrder().intValue());
        }
    }

    @Override
    @Transactional
    public Workflow save(Workflow workflow) {
    	 logger.trace("### Entering save(Workflow workflow) wfid " + workflow.getId());
        // Uses merge rather than save, so it suits workflows already persisted; the argument
        // itself is returned, not anything merge produces.
        workflowDAO.merge(workflow);
        logger.trace("### Exitting save(Workflow workflow) wfid " + workflow.getId());
        return workflow;
    }

    @Override
    @Transactional
    public Workflow createWorkflow(Workflow workflow) {
    	 logger.trace("### Entering createWorkflow(Workflow workflow) ");
        // Persists a new workflow with the DAO's save, and the same instance is returned.
        workflowDAO.save(workflow);
        logger.trace("### Exitting createWorkflow(Workflow workflow) ");
        return workflow;
    }

    @Override
    @Transactional
    public Workflow locate(Long workflowId) {
        return workflowDAO.find(workflowId);
    }

    @Override
    @Transactional
    public void reset(String workflowParamId) {
        logger.debug("Resetting the workflow : " + workflowParamId);
        Workflow workflow = workflowDAO.findByParam(workflowParamId);
        // Only workflows in ERROR or FAILURE are changed; any other state logs and returns before
        // the completion message.
        if (workflow.getState() == Workflow.State.ERROR || workflow.getState() == Workflow.State.FAILURE) {
            
            //Reset of ERROR/FAILURE activities
            if (null != workflow.getErrorActivities() && !workflow.getErrorActivities().isEmpty()) {
                // Each error activity is nullified and a fresh copy is appended to the workflow,
                // so the list grows by one entry per reset activity.
                for (WorkflowActivity workflowActivity : workflow.getErrorActivities()) {
                    logger.debug("Resetting the Acitivity : " + workflowActivity.getId());
                    resetWorkflowActivity(workflowActivity);
                }
            } else {
                logger.debug("There are no ERROR/FAILURE activities to reset..." + workflowParamId);
            }
            
            //reset the workflow state
            workflow.setState(Workflow.State.RUNNING);
            
            //reset the businessTransaction state
            BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflow.getUuid());
            // The matching business transaction goes back to RUNNING with its end date cleared, so
            // it reads as unfinished again.
            businessTransaction.setState(BusinessTransaction.State.RUNNING);
            businessTransaction.setEndDate(null);
            businessTransactionService.save(businessTransaction);
            
            // Saving the workflow last stores the RUNNING state together with the replacement
            // activities appended by resetWorkflowActivity.
            workflowDAO.save(workflow);
            
        } else {
            logger.debug("There is nothing to reset the workflow : " + workflowParamId);
            return;
        }
        logger.debug("Resetting the workflow : " + workflowParamId + " is completed.");

    }

    
    /**
     * RollsBack the existing Activity and Register a new Activity into the workflow.
     */
    private void resetWorkflowActivity(WorkflowActivity workflowActivity) {
        // The old activity stays in the workflow's list, marked nullified; the new one copies its
        // bucket order and name, activity id, workflow and name.
        Workflow workflow = workflowActivity.getWorkflow();
        //RollsBack the existing Activity
        workflowActivity.setNullified(true);
        
        //Register a new Activity into the workflow
        WorkflowActivity newWorkflowActivity = new WorkflowActivity(workflowActivity.getBucket().getOrder(),
                workflowActivity.getActivityId(), workflowActivity.getWorkflow(), workflowActivity.getName(),
                workflowActivity.getBucket().getName());
        
        //If the task is SUCCESS or PENDING, associate the task to the new Activity
        Task task = workflowActivity.getActivityRecord().getTask();
        // Only a SUCCESS or PENDING task is moved to the new record; with no task, or any other
        // state, the new activity starts without the old task.
        if (null != task 
                && ( task.getState() == Task.State.SUCCESS || ( task.getState() == Task.State.PENDING )) ) {
            newWorkflowActivity.getActivityRecord().setTask(task);
        }
        
        // Appending to the workflow's own list is what lets the caller's later save of the
        // workflow store the new activity.
        workflow.getWorkflowActivities().add(newWorkflowActivity);
    }


    @Override
    @Transactional(readOnly = true)
    public Workflow locate(String workflowParam) {
        return workflowDAO.findByParam(workflowParam);
    }

    @Override
    @Transactional
    public Activity.Status execute(WorkflowActivity workflowActivity) {
        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowActivity
                .getWorkflow().getUuid());
        ServiceReference<?> wfActivityServiceReference;
        Activity.Status wfaStatus = null;
        //get Activity service from bundle
        String filter = "(" + OsgiServicePropertiesResolver.BEAN_NAME_PROPERTY_KEY
                + "=" + workflowActivity.getActivityId() + ")";
        // The filter has the form (bean-name key=activityId), so an activity id must match the
        // bean name the service was exported under.
        wfActivityServiceReference = OsgiServiceReferenceUtils.getServiceReference(bundleContext, filter);
        // A missing reference or a null service both end in the RuntimeException below, before any
        // record is touched.
        Activity activity = wfActivityServiceReference == null ? null : (Activity) bundleContext.getService(wfActivityServiceReference);

        if (activity == null) {
            throw new RuntimeException("Service Not Available for activity:" + workflowActivity.getActivityId());
        }
        //associate approval task with workflowactivity's act rec
        Activity.Record record = workflowActivity.getActivityRecord();
        
        try {
            // A NEW activity is started and stamped with a start time first; run is then called in
            // every case and its status replaces IN_PROGRESS, which is kept only if run throws.
            if (workflowActivity.getStatus().equals(Activity.Status.NEW)) {
                activity.start(businessTransaction, record);
                workflowActivity.getActivityRecord().setStartedAt(dateTimeService.getCurrentDate());
                wfaStatus = Activity.Status.IN_PROGRESS;
            }
            wfaStatus = activity.run(businessTransaction, record);
        } catch (Exception e) {
            // Wrapping every exception as a RuntimeException keeps the message and cause and lets
            // the @Transactional boundary roll back; the finally block still runs first.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The service is released on every path once the lookup has succeeded.
            bundleContext.ungetService(wfActivityServiceReference);
            if (record.getTask()!=null) {
                // This method never changes the activity's own status, so NEW here means a first
                // run. For example, a NEW activity whose run returns ERROR keeps its unsaved task,
                // while one whose run returns SUCCESS has its task saved.
                if(workflowActivity.getStatus() == Activity.Status.NEW){
                    if (wfaStatus != Activity.Status.ERROR && wfaStatus != Activity.Status.FAILURE) {
                        //Record Task only if it is called for first time execution i.e status should be NEW.
                        //RetryActivity etc should not record task to avoid duplicate entry of tasks.
                        Task action = taskService.save(record.getTask());
                        // The record then holds the instance returned by taskService.save instead
                        // of the unsaved task.
                        record.setTask(action);
                    }                    
                }
            }
        }
        // The status is whatever run returned; the caller decides what to do with it.
        return wfaStatus;
    }

    @Override
    @Transactional
    public void terminate(String workflowUuid) {
        logger.debug("Terminating workflow : " + workflowUuid);
        // A missing or COMPLETED workflow is left alone, yet the closing log line is still
        // written.
        Workflow workflow = workflowDAO.findByParam(workflowUuid);
        if (null != workflow && workflow.getState() != Workflow.State.COMPLETED) {
            List<WorkflowActivity> activities = workflow.getWorkflowActivities();
            if (activities != null && activities.size() > 0) {
                for (WorkflowActivity activity : activities) {
                    // Only IN_PROGRESS, NEW and WAITING activities become TERMINATED; activities
                    // in any other status keep it.
                    if (activity.getStatus() == Activity.Status.IN_PROGRESS
                            || activity.getStatus() == Activity.Status.NEW
                            || activity.getStatus() == Activity.Status.WAITING) {
                        activity.setStatus(Activity.Status.TERMINATED);
                    }
                }
            }
            // The workflow is marked TERMINATED even when it has no activities.
            workflow.setState(Workflow.State.TERMINATED);
            workflowDAO.save(workflow);
        }
        logger.debug("Terminated workflow : " + workflowUuid);
    }

    public void setBundleContext(BundleContext bundleContext) {
        // Called by Spring's OSGi support because the class implements BundleContextAware.
        this.bundleContext = bundleContext;
    }
}
