/*
 * Hibernate implementation of the business transaction queries. Each query is built the same way:
 * a fresh map from getConditionsTemplate is filled with property_operator keys such as tenant_eq
 * or state_in, then handed to findDistinctByCriteria or findByCriteria. The listing methods add a
 * SearchParams for descending order and paging. The failed-transaction searches pass null params
 * and restrict state to ERROR or FAILURE. Filters guarded by a null or empty check are left out
 * when not given, which widens the search.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.CloudServiceActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.workflow.persistence.BusinessTransactionDAO;
import com.vmops.model.Tenant;
import com.vmops.persistence.hibernate.GenericHibernateDAO;
import com.vmops.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("businessTransactionDAO")
public class BusinessTransactionDAOImpl extends GenericHibernateDAO<BusinessTransaction> implements
        BusinessTransactionDAO {

    @Override
    public BusinessTransaction getBusinessTransaction(String workflowId) {
        // Expects at most one transaction per workflow id, since the distinct lookup returns a
        // single entity.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("workflowId_eq", workflowId);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, int pageNo, int pageSize) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Tenant is always part of this filter, unlike the discriminator overload where it is
        // optional.
        conditions.put("tenant_eq", tenant);
        if (scope != null) {
            conditions.put("scope_eq", scope);
        }
        // A null or empty states array leaves state unfiltered, so transactions in any state are
        // returned.
        if (states != null && states.length > 0) {
            conditions.put("state_in", states);
        }
        SearchParams searchParams = new SearchParams();
        searchParams.setOrder(SearchParams.Order.DESC);
        if (pageSize > 0) {
            searchParams.setMaxResults(pageSize);
        }
        // The offset is set only when both values are positive. For example, pageNo 3 with
        // pageSize 20 gives maxResults 20 and start (3 - 1) * 20 = 40, while pageNo 0 sets no
        // start.
        if (pageNo > 0 && pageSize > 0) {
            searchParams.setStart((pageNo - 1) * searchParams.getMaxResults());
        }
        return findByCriteria(searchParams, conditions);
    }

    @Override
    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, Long discriminatorId,
            BusinessTransaction.Type discriminator, BusinessTransaction.State[] states, int pageNo, int pageSize) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Discriminator id and type are always added, whatever their values.
        conditions.put("discriminatorId_eq", discriminatorId);
        conditions.put("discriminator_eq", discriminator);
        // A null tenant leaves out the tenant filter, so matches from every tenant are returned.
        if (tenant != null) {
            conditions.put("tenant_eq", tenant);
        }
        if (states != null && states.length > 0) {
            conditions.put("state_in", states);
        }
        SearchParams searchParams = new SearchParams();
        searchParams.setOrder(SearchParams.Order.DESC);
        if (pageSize > 0) {
            searchParams.setMaxResults(pageSize);
        }
        // Same paging arithmetic as the scope overload: start is (pageNo - 1) * pageSize.
        if (pageNo > 0 && pageSize > 0) {
            searchParams.setStart((pageNo - 1) * searchParams.getMaxResults());
        }
        return findByCriteria(searchParams, conditions);
    }

    @Override
    public List<BusinessTransaction> findExistingFailedBusinessTransaction(TenantStateChangeTransaction transaction) {
        // An earlier transaction counts as the same one when scope, discriminator tenant, type,
        // owning tenant and the initial and target tenant states all match.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("scope_eq", transaction.getScope());
        conditions.put("discriminatorTenant_eq", transaction.getDiscriminatorTenant());
        conditions.put("discriminator_eq", transaction.getType());
        conditions.put("tenantInitialState_eq", transaction.getTenantInitialState());
        conditions.put("tenantTargetState_eq", transaction.getTenantTargetState());
        conditions.put("tenant_eq", transaction.getTenant());
        // Only ERROR and FAILURE count as failed; the orchestrator sets ERROR when no workflow
        // definition is found.
        conditions.put("state_in", new BusinessTransaction.State[] { BusinessTransaction.State.ERROR,
                BusinessTransaction.State.FAILURE });
        // No SearchParams are passed, so no page size, offset or order is requested.
        return findByCriteria(null, conditions);
    }

    @Override
    public List<BusinessTransaction> findExistingFailedBusinessTransaction(
            TenantAccountTypeConversionTransaction transaction) {
        // Matches on scope, discriminator tenant, type, tenant and the initial and target account
        // types.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("scope_eq", transaction.getScope());
        conditions.put("discriminatorTenant_eq", transaction.getDiscriminatorTenant());
        conditions.put("discriminator_eq", transaction.getType());
        conditions.put("accountTypeInitial_eq", transaction.getAccountTypeInitial());
        conditions.put("accountType_eq", transaction.getAccountType());
        conditions.put("tenant_eq", transaction.getTenant());
        conditions.put("state_in", new BusinessTransaction.State[] { BusinessTransaction.State.ERROR,
                BusinessTransaction.State.FAILURE });
        return findByCriteria(null, conditions);
    }

    @Override
    public List<BusinessTransaction> findExistingFailedBusinessTransaction(
            SubscriptionActivationTransaction transaction) {
        // Matches on type, tenant, scope, the subscription itself and its initial and target
        // states.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("discriminator_eq", transaction.getType());
        conditions.put("tenant_eq", transaction.getTenant());
        conditions.put("scope_eq", transaction.getScope());
        conditions.put("subscription_eq", transaction.getSubscription());
        conditions.put("subscriptionInitialState_eq", transaction.getSubscriptionInitialState());
        conditions.put("subscriptionTargetState_eq", transaction.getSubscriptionTargetState());
        conditions.put("state_in", new BusinessTransaction.State[] { BusinessTransaction.State.ERROR,
                BusinessTransaction.State.FAILURE });
        return findByCriteria(null, conditions);
    }

    @Override
    public List<BusinessTransaction> findExistingFailedBusinessTransaction(PaymentInfoChangeTransaction transaction) {
        // Only type, tenant and scope are compared, so any failed payment info change for the
        // tenant in that scope matches.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("discriminator_eq", transaction.getType());
        conditions.put("tenant_eq", transaction.getTenant());
        conditions.put("scope_eq", transaction.getScope());
        conditions.put("state_in", new BusinessTransaction.State[] { BusinessTransaction.State.ERROR,
                BusinessTransaction.State.FAILURE });
        return findByCriteria(null, conditions);
    }

    @Override
    public List<BusinessTransaction> findExistingFailedBusinessTransaction(
            CloudServiceActivationTransaction transaction) {
        // Matches on type, tenant, scope, the service instance and its initial and target states.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("discriminator_eq", transaction.getType());
        conditions.put("tenant_eq", transaction.getTenant());
        conditions.put("scope_eq", transaction.getScope());
        conditions.put("serviceInstance_eq", transaction.getServiceInstance());
        conditions.put("initialState_eq", transaction.getInitialState());
        conditions.put("targetState_eq", transaction.getTargetState());
        conditions.put("state_in", new BusinessTransaction.State[] { BusinessTransaction.State.ERROR,
                BusinessTransaction.State.FAILURE });
        return findByCriteria(null, conditions);
    }

}
