// Stand-in for the portal core's exception (host side): no business transaction has the id asked for.
package com.pelvaro.cpbm.core.workflow.service;

public class NoSuchBusinessTransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchBusinessTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
