/*
 * Waits until the tenant owner has verified their email address. doActivity always reports
 * IN_PROGRESS, and isActivityComplete reads the owner's verification flag each time it is called.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.workflow.activity.AbstractActivity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.model.Tenant;

import org.apache.log4j.Logger;

public class VerifyMasterUserEmailActivity extends AbstractActivity {
    private static Logger logger = Logger
            .getLogger(VerifyMasterUserEmailActivity.class);

    @Override
    protected Status doActivity(BusinessTransaction businessTransaction,
            Record activityPayload) throws WorkflowActivityExecutionException {
        return Status.IN_PROGRESS;
    }

    /**
     * Expects a TenantStateChangeTransaction, and a different transaction type makes the cast
     * throw ClassCastException. The result mirrors the owner's flag at the moment of the check.
     */
    @Override
    protected Boolean isActivityComplete(BusinessTransaction businessTransaction,
            Record record) throws WorkflowActivityExecutionException {
        logger.trace("Entering isActivityComplete");
        TenantStateChangeTransaction ascTrigger = (TenantStateChangeTransaction)businessTransaction;
        Tenant tenant = ascTrigger.getTenant();
        logger.trace("leaving isActivityComplete");
        return tenant.getOwner().isEmailVerified();
    }

}
