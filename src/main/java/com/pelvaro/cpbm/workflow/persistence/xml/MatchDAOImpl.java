/*
 * Loads the transaction workflow map XML into a list of Match objects and answers lookups by
 * transaction type. initialize must run before findAllByType, because the lookup scans the
 * unmarshalled root object that initialize stores in the inherited xmlObject field. A copy under
 * the VIRGO_HOME server directory takes precedence over the one served by
 * CustomizationResourceService.
 */
package com.pelvaro.cpbm.workflow.persistence.xml;

import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.workflow.model.Match;
import com.pelvaro.cpbm.workflow.model.TransactionWorkflowMap;
import com.pelvaro.cpbm.workflow.persistence.MatchDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The type arguments Match and TransactionWorkflowMap are what initializeXmlObject reads back by
 * reflection to choose the classes for unmarshalling.
 */
public class MatchDAOImpl extends GenericXMLDAOImpl<Match, TransactionWorkflowMap> implements MatchDAO {
	
	public static String ENV_VAR_VIRGO_HOME = "VIRGO_HOME";
	public static String TWM_XML_LOC = "repository" + File.separatorChar + "prop" + File.separatorChar + "transactionWorkflowMap.xml";
	
	private Map<String,Match> matchMap = new HashMap<String,Match>();
	
	@Autowired
	private CustomizationResourceService customizationResourceService;

	@Override
	public void initialize() throws Exception {
		File fXmlFile = new File(System.getenv(ENV_VAR_VIRGO_HOME) + File.separatorChar + TWM_XML_LOC);
		FileInputStream fisWF = null;
		//Check whether a file is present from the server side which needs to override the one in the bundle
		if(fXmlFile.exists()){
			logger.info("Reading the transactionWorkflowMap.xml from repository/prop");
			fisWF = new FileInputStream(fXmlFile);
			try {
				initializeXmlObject(fisWF);
			} finally {
				try{ fisWF.close(); }catch(IOException e){logger.error("Error closing inputstream for transaction workflow map file from repository/prop", e);}
			}
		}else{
			// With no server copy, a null bundle stream stops initialization with an exception.
			if(customizationResourceService.getTransactionWorkflowMap() == null) {
				throw new Exception("Failed to initialize XML Object for transaction workflow map");
			}
			logger.info("Reading the transactionWorkflowMap.xml from WF bundle");
			initializeXmlObject(customizationResourceService.getTransactionWorkflowMap());
			try{ customizationResourceService.getTransactionWorkflowMap().close(); }catch(IOException e){logger.error("Error closing inputstream for transaction workflow map file", e);}
		}
		// When the file has no matches, matchMap keeps whatever an earlier initialize put there.
		if(xmlObject != null && xmlObject.getMatches() != null) {
			matchMap.clear();
			for(Match match : xmlObject.getMatches()) {
				// Keyed by type, so of two matches that share a type only the later one stays in
				// this map.
				matchMap.put(match.getType(), match);
			}
		}
		
	}

	/**
	 * Returns every match of the type in file order; the resolver takes the first whose rule
	 * holds, so this order sets priority.
	 */
	public List<Match> findAllByType(String type) {
		List<Match> matches = new ArrayList<Match>();
		for(Match match : xmlObject.getMatches()) {
			if(match.getType().equals(type)) {
				matches.add(match);
			}
		}
		return matches;
	}

	
	
	
	
}
