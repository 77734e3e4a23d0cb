// Stand-in for the portal's exception (host side): the payment gateway declined or failed a request.
package com.vmops.service.exceptions;

public class PaymentGatewayServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PaymentGatewayServiceException(String message) {
        super(message);
    }
}
