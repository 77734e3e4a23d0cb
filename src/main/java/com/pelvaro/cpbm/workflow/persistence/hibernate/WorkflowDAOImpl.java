/*
 * Hibernate DAO for workflows, with a listing filtered by state and a single lookup by uuid.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDAO;
import com.vmops.persistence.hibernate.GenericHibernateDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("workflowDAO")
public class WorkflowDAOImpl extends GenericHibernateDAO<Workflow> implements WorkflowDAO {

    @Override
    public List<Workflow> getWorkflows(Workflow.State[] states) {
        Map<String, Object> conditions = getConditionsTemplate();
        // Null states lists every workflow, but an empty array is still added as a state_in
        // condition.
        if (states != null) {
            conditions.put("state_in", states);
        }
        return findByCriteria(null, conditions);
    }

    @Override
    public Workflow findByParam(String param) {

        Map<String, Object> conditions = getConditionsTemplate();
        // The key is plain uuid with no operator suffix, unlike the other condition keys in these
        // DAOs.
        conditions.put("uuid", param);
        return findDistinctByCriteria(conditions);
    }

}
