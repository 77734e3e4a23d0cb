// Stand-in for the portal's event payload (host side): a tenant was activated.
package com.vmops.event;

public class TenantActivation {

    private final String accountId;

    public TenantActivation(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        return "TenantActivation [accountId=" + accountId + "]";
    }
}
