// Stand-in for the portal core's exception (host side): no workflow matches a business transaction.
package com.pelvaro.cpbm.core.workflow.service;

public class NoMatchFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoMatchFoundException(String message) {
        super(message);
    }
}
