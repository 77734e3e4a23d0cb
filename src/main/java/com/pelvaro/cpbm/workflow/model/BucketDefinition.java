/*
 * Describes one bucket of a workflow definition bound from XML: its order, an optional name and
 * its list of Activity elements. Instances compare by order, so sorting puts lower orders first.
 */
package com.pelvaro.cpbm.workflow.model;

import com.vmops.model.XMLEntityBase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@SuppressWarnings("serial")
public class BucketDefinition implements Comparable<BucketDefinition>, XMLEntityBase {

    private static final long serialVersionUID = -6402795734879313422L;

    /**
     * Defaults to 0, the bucket at which new workflows start.
     */
    private Integer order = 0;
    private List<ActivityDefinition> activityDefinitions = new ArrayList<ActivityDefinition>();
    private String name;
    @XmlAttribute
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<ActivityDefinition> getActivityDefinitions() {
        return activityDefinitions;
    }

    @XmlElement(name = "Activity", nillable = false)
    public void setActivityDefinitions(List<ActivityDefinition> activityDefinitions) {
        this.activityDefinitions = activityDefinitions;
    }

    @XmlAttribute(name = "name", required = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(BucketDefinition bucketDefinition) {
        // Subtraction gives the sign of the comparison; for example, order 2 against order 5 gives
        // -3, so 2 sorts first. Both orders must be non-null for the unboxing to work.
        return order - bucketDefinition.order;
    }
}
