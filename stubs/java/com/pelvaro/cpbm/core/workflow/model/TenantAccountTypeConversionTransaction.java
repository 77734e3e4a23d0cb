// Stand-in for the portal core's account type conversion transaction (host side).
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.AccountType;
import com.vmops.model.Tenant;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
public class TenantAccountTypeConversionTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private AccountType accountTypeInitial;

    @ManyToOne
    private AccountType accountType;

    private String paymentInfo;

    public TenantAccountTypeConversionTransaction() {
    }

    public TenantAccountTypeConversionTransaction(Tenant tenant, AccountType accountType, String paymentInfo) {
        super(Type.tenantAccountTypeConversion, tenant, tenant.getId());
        this.accountTypeInitial = tenant.getAccountType();
        this.accountType = accountType;
        this.paymentInfo = paymentInfo;
    }

    public AccountType getAccountTypeInitial() {
        return accountTypeInitial;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }
}
