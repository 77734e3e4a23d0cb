// Stand-in for the portal's exception (host side): a subscription's resource could not be provisioned.
package com.vmops.service.exceptions;

public class ProvisionResourceFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProvisionResourceFailedException(String message) {
        super(message);
    }
}
