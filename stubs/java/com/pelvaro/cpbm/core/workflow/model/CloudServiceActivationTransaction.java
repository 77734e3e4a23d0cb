// Stand-in for the portal core's cloud service activation transaction (host side): a tenant enables a service
// instance, with the instance properties as JSON.
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.ServiceInstance;
import com.vmops.model.Tenant;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
public class CloudServiceActivationTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private ServiceInstance serviceInstance;

    private String initialState;

    private String targetState;

    private String instanceProperty;

    private Boolean enableAllUsers;

    public CloudServiceActivationTransaction() {
    }

    public CloudServiceActivationTransaction(Tenant tenant, ServiceInstance serviceInstance, String instanceProperty,
            boolean enableAllUsers) {
        super(Type.cloudServiceActivation, tenant, tenant.getId());
        this.serviceInstance = serviceInstance;
        this.initialState = "DISABLED";
        this.targetState = "ENABLED";
        this.instanceProperty = instanceProperty;
        this.enableAllUsers = enableAllUsers;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public String getInitialState() {
        return initialState;
    }

    public String getTargetState() {
        return targetState;
    }

    public String getInstanceProperty() {
        return instanceProperty;
    }

    public boolean isEnableAllUsers() {
        return Boolean.TRUE.equals(enableAllUsers);
    }
}
