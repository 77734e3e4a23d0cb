/*
 * Gathers payment information as a manual workflow step for tenant state change transactions. The
 * step is complete when the tenant's extra information holds a non-empty payment info string,
 * provided any task in the record has succeeded. Until then doActivity reports WAITING while no
 * task exists, which makes the manual base class create a PAYMENT_INFO task through createAction;
 * after that, a task state of SUCCESS or FAILURE becomes the step's status.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.workflow.activity.AbstractManualActivity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.service.AuthorityService;

import org.apache.log4j.Logger;

public class CollectPaymentInfoActivity extends AbstractManualActivity {

    private static Logger logger = Logger.getLogger(CollectPaymentInfoActivity.class);
    private AuthorityService authorityService;

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    @Override
    public Task createAction(BusinessTransaction transaction) throws WorkflowActivityExecutionException {
        // Both createAction and isActivityComplete cast the transaction, so any other transaction
        // type throws ClassCastException.
        TenantStateChangeTransaction accountStateChangeTransaction = (TenantStateChangeTransaction) transaction;
        // Assigned to the authority found for the finance role string and starts PENDING, so runs
        // keep returning WAITING until the task state changes.
        Task task = new Task("PAYMENT_INFO", accountStateChangeTransaction.getTenant(), accountStateChangeTransaction.getTenant().getOwner(),
                transaction, Task.State.PENDING,
                authorityService.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.NAVIGATE);
        return task;
    }

    /*
     * Maps the state of the task, if present, to the activity status; waits otherwise
     * 
     * @see
     * com.pelvaro.cpbm.workflow.activity.AbstractActivity#doActivity(com.pelvaro.cpbm.core.workflow.model.BusinessTransaction
     * ,com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    protected Status doActivity(BusinessTransaction businessTransaction, Record activityRecord)
            throws WorkflowActivityExecutionException {
        logger.trace("Entering in doActivity method for businessTransaction" + businessTransaction.toString());
        Task task = activityRecord.getTask();
        if (task != null) {
            if (task.getState() == Task.State.SUCCESS) {
                return Status.SUCCESS;
            } else if (task.getState() == Task.State.FAILURE) {
                return Status.FAILURE;
            }
        }
        return Status.WAITING;
    }

    /*
     * to test if the task succeeded and the tenant has payment info
     * 
     * @see
     * com.pelvaro.cpbm.workflow.activity.AbstractActivity#isActivityComplete(com.pelvaro.cpbm.core.workflow.model
     * .BusinessTransaction,com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    protected Boolean isActivityComplete(BusinessTransaction businessTransaction, Record activityRecord)
            throws WorkflowActivityExecutionException {
        logger.trace("Entering in doRun method for businessTransaction" + businessTransaction.toString());
        Boolean exists = true;
        // A task that exists but has not succeeded makes the step incomplete before payment info
        // is read.
        if (activityRecord.getTask() != null) {
            exists &= (activityRecord.getTask().getState() == Task.State.SUCCESS);
        }
        if (exists) {
            // Example: with task SUCCESS but empty payment info this yields false, and doActivity
            // then returns SUCCESS from the task state; with no task and payment info present the
            // step completes and no task is created.
            TenantStateChangeTransaction accountStateChangeTransaction = (TenantStateChangeTransaction) businessTransaction;
            String paymentInfo = accountStateChangeTransaction.getTenant().getTenantExtraInformation()
                    .getPaymentInfo();
            exists &= (paymentInfo != null && !paymentInfo.isEmpty());
        }
        return exists;
    }
}
