/*
 * Signals a failed workflow activity step; each constructor passes its message and/or cause to the
 * RuntimeException constructor of the same shape.
 */
package com.pelvaro.cpbm.workflow.activity;

/**
 * Unchecked, so callers need not catch it even where throws clauses declare it.
 */
public class WorkflowActivityExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WorkflowActivityExecutionException() {
        super();
    }

    /**
     * @param message
     * @param cause
     */
    public WorkflowActivityExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public WorkflowActivityExecutionException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public WorkflowActivityExecutionException(Throwable cause) {
        super(cause);
    }

}
