// Stand-in for the portal's event payload (host side): a tenant's account type was converted.
package com.vmops.event;

public class AccountConverted {

    private final String tenantUuid;
    private final String accountTypeName;

    public AccountConverted(String tenantUuid, String accountTypeName) {
        this.tenantUuid = tenantUuid;
        this.accountTypeName = accountTypeName;
    }

    @Override
    public String toString() {
        return "AccountConverted [tenantUuid=" + tenantUuid + ", accountTypeName=" + accountTypeName + "]";
    }
}
