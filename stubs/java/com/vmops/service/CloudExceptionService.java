// Stand-in for the portal's exception helper service (host side).
package com.vmops.service;

import org.springframework.core.NestedExceptionUtils;

public class CloudExceptionService {

    public Throwable getMostSpecificCause(Throwable throwable) {
        return NestedExceptionUtils.getMostSpecificCause(throwable);
    }
}
