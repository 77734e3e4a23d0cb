// Stand-in for the portal's tenant service (host side). Tenant handles (what a service instance holds for a
// tenant) are kept in memory, keyed by tenant and service instance uuid.
package com.vmops.service;

import com.vmops.model.AccountType;
import com.vmops.model.DepositRecord;
import com.vmops.model.Tenant;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps tenant handles in an in-memory map keyed by tenant uuid, a slash and service instance
 * uuid; enableService stores the properties map's text form as the handle, and account type
 * conversion only logs.
 */
public class TenantService {

    private static Logger logger = Logger.getLogger(TenantService.class);

    @Autowired
    private SessionFactory sessionFactory;

    private final Map<String, String> tenantHandles = new ConcurrentHashMap<String, String>();

    @Transactional
    @SuppressWarnings({ "unchecked", "deprecation" })
    public DepositRecord getDepositRecordByTenant(Tenant tenant) {
        List<DepositRecord> deposits = sessionFactory.getCurrentSession().createCriteria(DepositRecord.class)
                .add(Restrictions.eq("tenant", tenant)).list();
        return deposits.isEmpty() ? null : deposits.get(0);
    }

    public String getTenantHandle(String tenantUuid, String serviceInstanceUuid) {
        return tenantHandles.get(tenantUuid + "/" + serviceInstanceUuid);
    }

    /** Records what a service instance holds for the tenant, as its connector's account handler does. */
    public void addTenantHandle(String tenantUuid, String serviceInstanceUuid, String handle) {
        tenantHandles.put(tenantUuid + "/" + serviceInstanceUuid, handle);
        logger.info("Tenant " + tenantUuid + " registered on service instance " + serviceInstanceUuid + ": " + handle);
    }

    @Transactional
    public Tenant save(Tenant tenant) {
        return (Tenant) sessionFactory.getCurrentSession().merge(tenant);
    }

    public void preAccountTypeConversion(Tenant tenant, AccountType accountType) {
        logger.info("Tenant " + tenant.getAccountId() + " converts to account type " + accountType.getName());
    }

    public void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> instanceProperties,
            boolean enableAllUsers) {
        addTenantHandle(tenant.getUuid(), serviceInstanceUuid, String.valueOf(instanceProperties));
        logger.info("Service instance " + serviceInstanceUuid + " enabled for tenant " + tenant.getAccountId()
                + (enableAllUsers ? " and all its users" : ""));
    }
}
