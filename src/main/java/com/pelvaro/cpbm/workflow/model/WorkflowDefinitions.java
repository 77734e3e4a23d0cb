/*
 * Root object JAXB unmarshals from a Workflows element, collecting each Workflow child into a
 * WorkflowDefinition list that starts empty so the getter never returns null for a new instance.
 */
package com.pelvaro.cpbm.workflow.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of workflows.xml.
 */
@XmlRootElement(name = "Workflows")
public class WorkflowDefinitions {

    private List<WorkflowDefinition> workflowDefinitions = new ArrayList<WorkflowDefinition>();

    public List<WorkflowDefinition> getWorkflowDefinitions() {
        return workflowDefinitions;
    }

    @XmlElement(name = "Workflow", nillable = false)
    public void setWorkflowDefinitions(List<WorkflowDefinition> workflowDefinitions) {
        this.workflowDefinitions = workflowDefinitions;
    }
}
