package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.workflow.model.WorkflowDefinition;
import com.pelvaro.cpbm.workflow.model.WorkflowDefinitions;
import com.pelvaro.cpbm.workflow.persistence.xml.GenericXMLDAO;

/**
 * Definitions are loaded from XML. The orchestrator treats a null from findByName as no matching
 * definition.
 */
public interface WorkflowDefinitionDAO extends GenericXMLDAO<WorkflowDefinition, WorkflowDefinitions> {

    /**
     * returns the WorkflowDefinition with the given name
     */
    WorkflowDefinition findByName(String name);

    /**
     * Initializes the WorkflowDefinitionDAO, loads the definition from XML
     */
    public void initialize() throws Exception;
}
