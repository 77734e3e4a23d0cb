// Stand-in for the payment gateway connector of the portal platform (host side). Billing is not rebuilt: the
// gateway answers unpaid: no tenant has an account in it, and none can be opened.
package com.pelvaro.cpbm.platform.connector;

import com.pelvaro.cpbm.platform.spi.AccountLifeCycleHandler;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.model.Tenant;

import java.util.Map;

public class PaymentGatewayConnector implements Connector, PaymentGatewayService, AccountLifeCycleHandler {

    private final String serviceInstanceUUID;

    public PaymentGatewayConnector(String serviceInstanceUUID) {
        this.serviceInstanceUUID = serviceInstanceUUID;
    }

    @Override
    public String getServiceInstanceUUID() {
        return serviceInstanceUUID;
    }

    @Override
    public boolean getStatus() {
        return true;
    }

    @Override
    public AccountLifeCycleHandler getAccountLifeCycleHandler() {
        return this;
    }

    @Override
    public void register(Tenant tenant, Map<String, String> properties) {
        throw new IllegalStateException("No payment gateway account can be opened for " + tenant);
    }

    @Override
    public boolean isAccountExistInPaymentGateway(Tenant tenant) {
        return false;
    }
}
