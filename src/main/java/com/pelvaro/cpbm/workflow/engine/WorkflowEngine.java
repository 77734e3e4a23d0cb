/*
 * Contract for an engine that runs and starts named workflow definitions.
 */
package com.pelvaro.cpbm.workflow.engine;

import com.pelvaro.cpbm.workflow.model.Workflow;

public interface WorkflowEngine {
    void run();

    public Workflow startWorkflow(String workflowDefinitionName);
}
