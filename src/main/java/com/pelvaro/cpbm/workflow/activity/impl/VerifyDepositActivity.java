/*
 * Waits until a deposit has been recorded for the tenant. doActivity always reports IN_PROGRESS,
 * and isActivityComplete looks up the tenant's deposit record through TenantService on every
 * check.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.workflow.activity.AbstractActivity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.model.DepositRecord;
import com.vmops.model.Tenant;
import com.vmops.service.TenantService;

import org.apache.log4j.Logger;

public class VerifyDepositActivity extends AbstractActivity {
    private static Logger logger = Logger
            .getLogger(VerifyDepositActivity.class);

    /**
     * Injected through setTenantService and used only for the deposit lookup.
     */
    protected TenantService tenantService;

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    @Override
    protected Status doActivity(BusinessTransaction businessTransaction,
            Record activityPayload) throws WorkflowActivityExecutionException {
        return Status.IN_PROGRESS;
    }

    /**
     * Expects a TenantStateChangeTransaction; any other transaction type makes the cast throw
     * ClassCastException.
     */
    @Override
    protected Boolean isActivityComplete(BusinessTransaction businessTransaction,
            Record record) throws WorkflowActivityExecutionException {
        logger.trace("Entering isActivityComplete");
        TenantStateChangeTransaction ascTrigger = (TenantStateChangeTransaction)businessTransaction;
        Tenant tenant = ascTrigger.getTenant();
        DepositRecord deposit = tenantService.getDepositRecordByTenant(tenant);
        logger.trace("leaving isActivityComplete");
        // Any existing deposit record counts as complete; its contents are not examined.
        return deposit != null;
    }

}
