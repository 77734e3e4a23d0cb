package com.pelvaro.cpbm.workflow.orchestrator;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;

/**
 * Workflow orchestrator orchestrates execution of a new business transaction.
 */
public interface WorkflowOrchestrator {

    /**
     * This method orchestrates the execution of a business transaction. A workflow definition is resolved for the
     * business transaction and the matching workflow is started.
     * 
     * @param businessTransaction
     * @return the saved BusinessTransaction, or null if no workflow was started
     */
    public BusinessTransaction start(BusinessTransaction businessTransaction);
}
