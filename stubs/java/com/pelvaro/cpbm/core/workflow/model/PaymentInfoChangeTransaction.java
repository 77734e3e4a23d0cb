// Stand-in for the portal core's payment info change transaction (host side).
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.Tenant;

import javax.persistence.Entity;

@Entity
public class PaymentInfoChangeTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    public PaymentInfoChangeTransaction() {
    }

    public PaymentInfoChangeTransaction(Tenant tenant) {
        super(Type.paymentInfoChange, tenant, tenant.getId());
    }
}
