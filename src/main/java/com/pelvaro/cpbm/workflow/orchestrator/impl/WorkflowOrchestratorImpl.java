/*
 * Starts the workflow for a business transaction inside one Spring transaction. The transaction is
 * reloaded, a workflow definition name is resolved for it, and the outcome picks one of three
 * paths. With no match, the transaction is completed and queued events are flushed. With a known
 * definition, a workflow is started and its uuid is stored on the transaction. Otherwise the
 * transaction is marked ERROR. Only the second path returns a saved transaction; the other two
 * return null.
 */
package com.pelvaro.cpbm.workflow.orchestrator.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.NoMatchFoundException;
import com.pelvaro.cpbm.workflow.engine.WorkflowEngine;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.pelvaro.cpbm.workflow.persistence.BusinessTransactionDAO;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.pelvaro.cpbm.workflow.resolver.WorkflowResolver;
import com.vmops.event.listeners.EventQueue;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link WorkflowOrchestrator}
 */
@Service("workflowOrchestrator")
public class WorkflowOrchestratorImpl implements WorkflowOrchestrator {

    private static Logger logger = Logger.getLogger(WorkflowOrchestratorImpl.class);

    @Autowired
    private WorkflowResolver workflowResolver;

    @Autowired
    private BusinessTransactionDAO businessTransactionDAO;

    @Autowired
    private WorkflowDefinitionDAO workflowDefinitionDAO;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private WorkflowEngine workflowEngine;

    /**
     * Events raised while completing an unmatched transaction are flushed when completion succeeds
     * and cleared when it fails.
     */
    @Autowired
    private EventQueue queue;

    @Override
    @Transactional
    public BusinessTransaction start(BusinessTransaction businessTransaction) {
        // Reloads the transaction's stored state before it is resolved and written again, so later
        // steps work on what is persisted.
        businessTransactionDAO.refresh(businessTransaction);
        logger.debug("#### starting workflow for businessTransaction: " + businessTransaction.toString());
        String workflowDefinitionName = null;
        try {
            workflowDefinitionName = workflowResolver.resolve(businessTransaction);
        } catch (NoMatchFoundException e) {
            logger.debug("Completing the transaction as no Match is found for Business Transaction "
                    + businessTransaction.toString());
            // A RuntimeException here is logged and not rethrown. Clearing the queue keeps the
            // failed completion's events from being sent, and null is still returned.
            try {
                businessTransactionService.complete(businessTransaction);
                queue.flush();
            } catch (RuntimeException exception) {
                logger.error("Error while completing the Business Transaction " + businessTransaction.toString(), exception);
                queue.clear();
            }
            return null;
        }

        // A resolved name is not enough to start a workflow. An empty name, or one with no
        // definition found by findByName, falls through to the ERROR path below.
        if (workflowDefinitionName != null && !"".equals(workflowDefinitionName)
                && workflowDefinitionDAO.findByName(workflowDefinitionName) != null) {
            Workflow workflow = workflowEngine.startWorkflow(workflowDefinitionName);
            businessTransaction.setWorkflowId(workflow.getUuid());
            logger.debug("#### started workflow: " + workflow.toString() + "for businessTransaction: "
                    + businessTransaction.toString());
            // Only this path persists the new workflowId on the transaction.
            return businessTransactionDAO.save(businessTransaction);
        }

        logger.error("Setting Business Transaction Id " + businessTransaction.getId()
                + " to error state as no matching Workflow Definition is found");
        businessTransaction.setState(BusinessTransaction.State.ERROR);
        businessTransactionDAO.merge(businessTransaction);
        return null;
    }
}
