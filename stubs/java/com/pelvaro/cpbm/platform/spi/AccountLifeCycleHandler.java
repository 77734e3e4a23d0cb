// Stand-in for the portal platform's account handler of a connector (host side).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.Tenant;

import java.util.Map;

public interface AccountLifeCycleHandler {

    void register(Tenant tenant, Map<String, String> properties);
}
