// Stand-in for the portal core's tenant state change transaction (host side), for example a tenant activation.
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.Tenant;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
public class TenantStateChangeTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    private Tenant.State tenantInitialState;

    @Enumerated(EnumType.STRING)
    private Tenant.State tenantTargetState;

    public TenantStateChangeTransaction() {
    }

    public TenantStateChangeTransaction(Tenant tenant, Tenant.State tenantInitialState, Tenant.State tenantTargetState) {
        super(Type.tenantStateChange, tenant, tenant.getId());
        this.tenantInitialState = tenantInitialState;
        this.tenantTargetState = tenantTargetState;
    }

    public Tenant.State getTenantInitialState() {
        return tenantInitialState;
    }

    public Tenant.State getTenantTargetState() {
        return tenantTargetState;
    }
}
