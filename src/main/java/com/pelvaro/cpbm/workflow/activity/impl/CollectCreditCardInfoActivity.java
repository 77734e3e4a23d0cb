/*
 * Collects credit card details as a manual workflow step. A run first asks the payment gateway
 * connector whether the tenant already has an account there, and if so the step succeeds without
 * any task. Otherwise doActivity reports WAITING, which makes the manual base class create a
 * CC_INFO task through createAction and store it in the record. Later runs go by that task's state
 * alone: SUCCESS completes the step, FAILURE fails it, and any other state keeps it waiting.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.workflow.activity.AbstractManualActivity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.service.AuthorityService;

import org.apache.log4j.Logger;

public class CollectCreditCardInfoActivity extends AbstractManualActivity {

    private static Logger logger = Logger.getLogger(CollectCreditCardInfoActivity.class);
    private ConnectorManagementService connectorManagementService;
    private AuthorityService authorityService;

    public void setConnectorManagementService(ConnectorManagementService connectorManagementService) {
        this.connectorManagementService = connectorManagementService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    @Override
    public Task createAction(BusinessTransaction transaction) throws WorkflowActivityExecutionException {

        // The task goes to the tenant owner and is assigned to the authority found for the billing
        // admin role string; it starts PENDING, so runs report WAITING until its state changes.
        Task action = new Task("CC_INFO", transaction.getTenant(), transaction.getTenant().getOwner(), transaction,
                Task.State.PENDING,
                authorityService.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"),
                Task.DisplayMode.NAVIGATE);
        return action;
    }

    /*
     * Maps the state of the action, if present, to the activity status; waits otherwise
     * 
     * @see
     * com.pelvaro.cpbm.workflow.activity.AbstractActivity#doActivity(com.pelvaro.cpbm.core.workflow.model.BusinessTransaction
     * ,
     * com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    protected Status doActivity(BusinessTransaction businessTransction, Record activityPayload)
            throws WorkflowActivityExecutionException {

        Task action = activityPayload.getTask();
        if (action != null) {
            if (action.getState() == Task.State.SUCCESS) {
                return Status.SUCCESS;
            } else if (action.getState() == Task.State.FAILURE) {
                return Status.FAILURE;
            }
        }
        // Returning WAITING while the record has no task is what triggers task creation in the
        // base run method.
        return Status.WAITING;
    }

    /*
     * to test if the account exists
     * 
     * @see
     * com.pelvaro.cpbm.workflow.activity.AbstractActivity#isActivityComplete(com.pelvaro.cpbm.core.workflow.model
     * .BusinessTransaction,
     * com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    protected Boolean isActivityComplete(BusinessTransaction transaction, Record activityRecord)
            throws WorkflowActivityExecutionException {
        logger.trace("Checking if the activity is complete");
        Boolean exists = true;
        // The gateway lookup runs only before a task exists; once a task is stored, only its state
        // decides completion.
        if (activityRecord.getTask() == null) {
            // exists starts true, so the result is the lookup's answer; the connector for the
            // payment gateway category must be a PaymentGatewayService or the cast throws
            // ClassCastException.
            exists &= ((PaymentGatewayService) connectorManagementService
                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY))
                    .isAccountExistInPaymentGateway(transaction.getTenant());
        } else {
            exists &= (activityRecord.getTask().getState() == Task.State.SUCCESS);
        }
        return exists;
    }
}
