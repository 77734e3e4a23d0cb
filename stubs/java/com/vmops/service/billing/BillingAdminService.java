// Stand-in for the portal's billing administration service (host side). Billing is not rebuilt here: resetting
// a tenant's statement is only logged.
package com.vmops.service.billing;

import com.vmops.model.Tenant;

import org.apache.log4j.Logger;

public class BillingAdminService {

    private static Logger logger = Logger.getLogger(BillingAdminService.class);

    public void resetStatement(Tenant tenant) {
        logger.info("Statement reset for tenant " + tenant.getAccountId());
    }
}
