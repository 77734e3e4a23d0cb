/*
 * Declares the business transaction queries on top of the generic DAO: a lookup by workflow id,
 * paged listings by tenant and state with either a scope or a discriminator, and one
 * failed-transaction search per transaction subtype. In each search overload, the fields of the
 * passed subtype decide what counts as the same earlier transaction.
 */
package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.CloudServiceActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.vmops.model.Tenant;
import com.vmops.persistence.GenericDAO;

import java.util.List;

public interface BusinessTransactionDAO extends GenericDAO<BusinessTransaction> {

    /**
     * Returns the transaction linked to a workflow id, the value the orchestrator stores from the
     * started workflow's uuid.
     */
    public BusinessTransaction getBusinessTransaction(String workflowId);

    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, int pageNo, int pageSize);

    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, Long discriminatorId,
            BusinessTransaction.Type discriminator, BusinessTransaction.State[] states, int pageNo, int pageSize);

    /**
     * The overload is chosen by the static type of the argument, so callers must pass the concrete
     * subtype.
     */
    public List<BusinessTransaction> findExistingFailedBusinessTransaction(TenantStateChangeTransaction transaction);

    public List<BusinessTransaction> findExistingFailedBusinessTransaction(
            TenantAccountTypeConversionTransaction transaction);

    public List<BusinessTransaction> findExistingFailedBusinessTransaction(
            SubscriptionActivationTransaction transaction);

    public List<BusinessTransaction> findExistingFailedBusinessTransaction(PaymentInfoChangeTransaction transaction);

    public List<BusinessTransaction> findExistingFailedBusinessTransaction(
            CloudServiceActivationTransaction transaction);

}
