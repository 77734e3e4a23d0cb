/*
 * Implements the customization initializer hook for the workflow module by asking the match DAO
 * and then the workflow definition DAO to initialize their data. Any exception is logged and
 * swallowed, so a failure in the match DAO also skips workflow definition initialization.
 */
package com.pelvaro.cpbm.workflow.service.impl;

import com.pelvaro.cpbm.workflow.persistence.MatchDAO;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.vmops.internal.service.CustomizationInitializerService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("workflowInitializerService")
public class WorkflowInitializerServiceImpl implements CustomizationInitializerService {

    private static final Logger logger = Logger.getLogger(WorkflowInitializerServiceImpl.class);
            
	@Autowired
	private MatchDAO matchDAO; 
	
	@Autowired
	private WorkflowDefinitionDAO workflowDefinitionDAO;
	
	public void initialize() {
		try {
	     	matchDAO.initialize();	
	     	workflowDefinitionDAO.initialize();
		} catch (Exception e) {
			logger.error("error initializing workflow bundle", e);
		}
	}


}
