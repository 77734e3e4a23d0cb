/*
 * Loads workflow definitions from workflows.xml and indexes them by name. initialize must run
 * first: it unmarshals either the server copy under VIRGO_HOME, if that file exists, or the stream
 * from CustomizationResourceService, then fills workflowDefinitionMap, which findByName and count
 * read. Lookup by id is not offered.
 */
package com.pelvaro.cpbm.workflow.persistence.xml;

import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.workflow.model.WorkflowDefinition;
import com.pelvaro.cpbm.workflow.model.WorkflowDefinitions;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDefinitionDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default implementation of WorkflowDefinitionDAO interface.
 * Finds Workflow Definition based on definition name 
 */
public class WorkflowDefinitionDAOImpl extends GenericXMLDAOImpl<WorkflowDefinition, WorkflowDefinitions> implements
		WorkflowDefinitionDAO {

	public static String ENV_VAR_VIRGO_HOME = "VIRGO_HOME";
	public static String WF_XML_LOC = "repository" + File.separatorChar + "prop" + File.separatorChar + "workflows.xml";
	/**
	 * Maps name to definition; a later definition with the same name replaces an earlier one.
	 */
	private HashMap<String, WorkflowDefinition> workflowDefinitionMap = new HashMap<String, WorkflowDefinition>();	
	
	@Autowired
	private CustomizationResourceService customizationResourceService;

	public void initialize() throws Exception {
		File fXmlFile = new File(System.getenv(ENV_VAR_VIRGO_HOME) + File.separatorChar + WF_XML_LOC);
		FileInputStream fisWF = null;
		//Check whether a file is present from the server side which needs to override the one in the bundle
		if(fXmlFile.exists()){
			logger.info("Reading the workflows.xml from repository/prop");
			// The stream is closed in the finally block even when unmarshalling throws.
			fisWF = new FileInputStream(fXmlFile);
			try {
				initializeXmlObject(fisWF);
			} finally {
				try{ fisWF.close(); }catch(IOException e){logger.error("Error closing inputstream for workflow definitions file from repository/prop", e);}
			}
		}else{
			// A null bundle stream means there is no source at all, so initialization fails.
			if(customizationResourceService.getWorkflows() == null) {
				throw new Exception("Failed to initialize XML Object for workflow definitions");
			}
			logger.info("Reading the workflows.xml from WF bundle");
			initializeXmlObject(customizationResourceService.getWorkflows());
			try{ customizationResourceService.getWorkflows().close(); }catch(IOException e){logger.error("Error closing inputstream for workflow definitions file from WF bundle", e);}
		}
		if(xmlObject != null && xmlObject.getWorkflowDefinitions() != null) {
			// Cleared only when the file yields definitions, so a rerun that finds none leaves the
			// previous entries in place.
			workflowDefinitionMap.clear();
			for(WorkflowDefinition workflowDefinition : xmlObject.getWorkflowDefinitions()) {
				workflowDefinitionMap.put(workflowDefinition.getName(), workflowDefinition);
			}		
		}
	}

	/**
	 * This method returns the workflow definition corresponding to the name.
	 */
	public WorkflowDefinition findByName(String name) {
		// Returns null for an unknown name, and for every name before initialize has filled the
		// map.
		return workflowDefinitionMap.get(name);
	}
	
	/**
	 * Lookup by id always throws, for both the String and the Long overload.
	 */
	public WorkflowDefinition find(String id) {
	    throw new RuntimeException("This operation is not supported for the target Object " + this.getClass().getName());
	  }
	
	 public WorkflowDefinition find(Long id) {
		 throw new RuntimeException("This operation is not supported for the target Object " + this.getClass().getName());
	  }

	/**
	 * Counts distinct names: three definitions, two of them sharing a name, give 2.
	 */
	public int count() {
		return workflowDefinitionMap.size();
	}
}
