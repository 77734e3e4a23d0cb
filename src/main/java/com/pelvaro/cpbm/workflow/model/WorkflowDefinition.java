/*
 * Maps one Workflow element of workflows.xml to its name attribute and the ordered list of its
 * Bucket elements. JAXB fills the list through the annotated setter, and the getter's initial
 * empty list is what callers get when no buckets were set.
 */
package com.pelvaro.cpbm.workflow.model;

import com.vmops.model.XMLEntityBase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A Workflow element of workflows.xml: a named list of buckets.
 */
public class WorkflowDefinition implements XMLEntityBase {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<BucketDefinition> bucketDefinitions = new ArrayList<BucketDefinition>();

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BucketDefinition> getBucketDefinitions() {
        return bucketDefinitions;
    }

    /**
     * Each Bucket child element becomes one BucketDefinition, kept in document order.
     */
    @XmlElement(name = "Bucket", nillable = false)
    public void setBucketDefinitions(List<BucketDefinition> bucketDefinitions) {
        this.bucketDefinitions = bucketDefinitions;
    }
}
