// Stand-in for the portal core's business transaction service interface (host side). The workflow bundle
// implements it; the portal calls it through the Spring proxy.
package com.pelvaro.cpbm.core.workflow.service;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface BusinessTransactionService {

    BusinessTransaction locate(Long businessTransactionId) throws NoSuchBusinessTransactionException;

    BusinessTransaction save(BusinessTransaction businessTransaction);

    BusinessTransaction trigger(BusinessTransaction businessTransaction);

    void update(BusinessTransaction businessTransaction);

    void complete(BusinessTransaction businessTransaction);

    BusinessTransaction getBusinessTransaction(String workflowId);

    List<BusinessTransaction> getAllBusinessTransactions(Tenant tenant, Integer page, Integer perPage);

    void terminate(Tenant tenant);

    void terminate(Subscription subscription);

    List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, Integer page, Integer perPage);

    String getWorkflowUuid(Subscription subscription);

    List<BusinessTransaction> getBusinessTransactions(Long discriminator, BusinessTransaction.Type type,
            BusinessTransaction.State[] states, int pageNo, int pageSize);

    Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction);

    List<BusinessTransaction> getBusinessTransactions(Tenant tenant, Long discriminator,
            BusinessTransaction.Type type, BusinessTransaction.State[] states, int pageNo, int pageSize);
}
