// Stand-in for the portal's payment gateway service interface (host side), implemented by the gateway connector.
package com.vmops.internal.service;

import com.vmops.model.Tenant;

public interface PaymentGatewayService {

    boolean isAccountExistInPaymentGateway(Tenant tenant);
}
