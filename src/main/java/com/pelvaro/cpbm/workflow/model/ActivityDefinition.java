package com.pelvaro.cpbm.workflow.model;

import com.vmops.model.XMLEntityBase;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An Activity element of workflows.xml: its name and the bean name (classRef) of the activity to run.
 */
public class ActivityDefinition implements XMLEntityBase {

    private static final long serialVersionUID = 1L;

    private String name;
    private String classRef;

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "classRef")
    public String getClassRef() {
        return classRef;
    }

    public void setClassRef(String classRef) {
        this.classRef = classRef;
    }
}
