package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.workflow.model.Match;
import com.pelvaro.cpbm.workflow.model.TransactionWorkflowMap;
import com.pelvaro.cpbm.workflow.persistence.xml.GenericXMLDAO;

import java.util.List;

/**
 * XML-backed store of Match entries. findAllByType serves the loaded mapping once initialize has
 * run.
 */
public interface MatchDAO extends GenericXMLDAO<Match, TransactionWorkflowMap> {

    /**
     * returns all the Match for the given type
     */
    List<Match> findAllByType(String type);

    /**
     * Initializes the MatchDAO, loads the mapping from XML
     */
    public void initialize() throws Exception;
}
