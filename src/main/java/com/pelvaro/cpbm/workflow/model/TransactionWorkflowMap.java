/*
 * Holds the Match entries that JAXB reads from the TransactionWorkflowMap root element, each
 * pairing a transaction type and rule with the workflow name to start.
 */
package com.pelvaro.cpbm.workflow.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of transactionWorkflowMap.xml.
 */
@XmlRootElement(name = "TransactionWorkflowMap")
public class TransactionWorkflowMap {

    private List<Match> matches = new ArrayList<Match>();

    public List<Match> getMatches() {
        return matches;
    }

    @XmlElement(name = "Match", nillable = false)
    public void setMatches(List<Match> matches) {
        this.matches = matches;
    }
}
