/*
 * Generic DAO for tenant state change transactions, plus a lookup of the workflow id recorded for
 * one.
 */
package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.vmops.persistence.GenericDAO;

public interface TenantStateChangeTransactionDAO extends GenericDAO<TenantStateChangeTransaction> {

    public String getWorkflowId(TenantStateChangeTransaction tenantStateChangeTransaction);
}
