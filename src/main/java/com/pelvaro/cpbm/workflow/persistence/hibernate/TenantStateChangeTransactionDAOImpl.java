/*
 * Hibernate DAO for tenant state change transactions that adds a lookup of the workflow id
 * recorded for a given state change.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.workflow.persistence.TenantStateChangeTransactionDAO;
import com.vmops.persistence.hibernate.GenericHibernateDAO;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantStateChangeTransactionDAO")
public class TenantStateChangeTransactionDAOImpl extends GenericHibernateDAO<TenantStateChangeTransaction> implements
        TenantStateChangeTransactionDAO {

    @Override
    public String getWorkflowId(TenantStateChangeTransaction tenantStateChangeTransaction) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant_eq", tenantStateChangeTransaction.getTenant());
        conditions.put("tenantInitialState_eq", tenantStateChangeTransaction.getTenantInitialState());
        conditions.put("tenantTargetState_eq", tenantStateChangeTransaction.getTenantTargetState());
        // Matches only on tenant and the initial and target states, with no type, scope or status
        // filter. The workflow id is then read directly off the single result.
        TenantStateChangeTransaction matchingTransaction = findDistinctByCriteria(conditions);
        return matchingTransaction.getWorkflowId();
    }

}
