// Stand-in for the portal's exception (host side): an email could not be delivered.
package com.vmops.service.exceptions;

public class EmailDeliveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EmailDeliveryException(String message) {
        super(message);
    }
}
