/*
 * Extends GenericDAO for Workflow entities with a list lookup by an array of states and a lookup
 * by a string.
 */
package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.workflow.model.Workflow;
import com.vmops.persistence.GenericDAO;

import java.util.List;

public interface WorkflowDAO extends GenericDAO<Workflow> {

    List<Workflow> getWorkflows(Workflow.State[] states);

    Workflow findByParam(String uuid);

}
