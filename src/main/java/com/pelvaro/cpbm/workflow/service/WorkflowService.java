/*
 * Declares the workflow operations; the PreAuthorize annotations make Spring Security check the
 * caller's role before reset, locate by String id and terminate, while the other methods carry no
 * role check here.
 */
package com.pelvaro.cpbm.workflow.service;

import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

public interface WorkflowService {

    List<Workflow> getRunningWorkflows();

    List<Workflow> getWorkflows(Workflow.State[] states);

    Long getMaxBucketOrder(Workflow workflow);
    
    Workflow save(Workflow workflow);

    Workflow createWorkflow(Workflow workflow);

    /**
     * Passes if the caller holds either of the two account roles.
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_CRUD','ROLE_ACCOUNT_MGMT')")
    void reset(String externalWorkflowId);

    Workflow locate(Long id);

    @PreAuthorize("hasRole('ROLE_USER')")
    Workflow locate(String id);

    Activity.Status execute(WorkflowActivity activity);

    @PreAuthorize("hasAnyRole('ROLE_USER')")
    void terminate(String externalWorkflowId);
}
