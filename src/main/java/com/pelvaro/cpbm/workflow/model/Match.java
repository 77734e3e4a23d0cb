package com.pelvaro.cpbm.workflow.model;

import com.vmops.model.XMLEntityBase;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A Match element of transactionWorkflowMap.xml: a transaction type, a {SpEL} rule over #transaction and the name
 * of the workflow to start when the rule holds.
 */
public class Match implements XMLEntityBase {

    private static final long serialVersionUID = 1L;

    private String type;
    private String rule;
    private String workflow;

    @XmlAttribute(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute(name = "rule")
    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    @XmlAttribute(name = "workflow")
    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }
}
