// Stand-in for an OSS connector of the portal platform (host side): registering a tenant records its handle in
// the tenant service; no outside system is called.
package com.pelvaro.cpbm.platform.connector;

import com.pelvaro.cpbm.platform.spi.AccountLifeCycleHandler;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.vmops.model.Tenant;
import com.vmops.service.TenantService;

import java.util.Map;
import java.util.UUID;

public class OssConnector implements Connector, AccountLifeCycleHandler {

    private final String serviceInstanceUUID;
    private final TenantService tenantService;
    private boolean status = true;

    public OssConnector(String serviceInstanceUUID, TenantService tenantService) {
        this.serviceInstanceUUID = serviceInstanceUUID;
        this.tenantService = tenantService;
    }

    @Override
    public String getServiceInstanceUUID() {
        return serviceInstanceUUID;
    }

    @Override
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public AccountLifeCycleHandler getAccountLifeCycleHandler() {
        return this;
    }

    @Override
    public void register(Tenant tenant, Map<String, String> properties) {
        tenantService.addTenantHandle(tenant.getUuid(), serviceInstanceUUID, "account-" + UUID.randomUUID());
    }
}
