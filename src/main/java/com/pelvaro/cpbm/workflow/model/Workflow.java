/*
 * Persistent workflow instance in the workflows table. It holds its state, current bucket, memo, a
 * version for optimistic locking and its activities. Activities load eagerly and cascade with the
 * workflow, so saving the workflow also stores the status changes made to them. errorActivities is
 * a separate lazy view filtered in SQL, while getWorkflowActivitiesOfStatus filters the loaded
 * list in memory. Equality and hash code depend only on the uuid.
 */
package com.pelvaro.cpbm.workflow.model;

import com.pelvaro.cpbm.workflow.activity.Activity;
import com.vmops.model.EntityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.hibernate.annotations.Where;

@Entity
@Table(name = "workflows")
@JsonAutoDetect(JsonMethod.NONE)
public class Workflow implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * NEW and RUNNING are the states picked up for execution; the other four end processing.
     */
    public static enum State {
        NEW,  // Data changes from this to RUNNING upon 1st run of activities
        RUNNING,
        FAILURE,
        ERROR,
        COMPLETED,
        TERMINATED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id = 0L;

    /**
     * Assigned at construction, so a workflow has an identity before it is persisted. This value
     * also keys the matching business transaction.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "workflow_name")
    private String workflowName;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private State state = State.NEW;

    @Column(name = "last_run")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastRun;

    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt = new Date();

    /**
     * Null until set; startWorkflow sets it to 0.
     */
    @Column(name = "current_bucket")
    private Long currentBucket;

    /**
     * Cascade ALL with DELETE_ORPHAN means activities added to this list are saved with the
     * workflow, and those removed from it are deleted.
     */
    @OneToMany(mappedBy = "workflow", fetch = FetchType.EAGER)
    @org.hibernate.annotations.Cascade( { org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
    @org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SELECT)
    private List<WorkflowActivity> workflowActivities = new ArrayList<WorkflowActivity>();

    /**
     * Loaded only on access and limited to non-nullified ERROR or FAILURE rows. It is mapped by
     * the activity side and has no cascade, so it only reflects stored rows.
     */
    @OneToMany(mappedBy = "workflow", fetch = FetchType.LAZY)
    @Where(clause = "(status = 'ERROR' OR status = 'FAILURE') AND nullified = 'false'")
    private List<WorkflowActivity> errorActivities = new ArrayList<WorkflowActivity>();

    /**
     * JPA increments this on each update; saving a copy whose version is stale fails with an
     * optimistic locking error.
     */
    @Column(name = "version")
    @Version
    private long version = 0;

    /**
     * The 1024 column length is why memo text is cut to 1024 characters before being set.
     */
    @Column(name = "memo", length = 1024)
    private String memo;

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCurrentBucket() {
        return currentBucket;
    }

    public void setCurrentBucket(Long currentBucket) {
        this.currentBucket = currentBucket;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Returns the live list, so adding to it attaches activities, as startWorkflow does.
     */
    public List<WorkflowActivity> getWorkflowActivities() {
        return workflowActivities;
    }

    public void addWorkflowActivity(WorkflowActivity workflowActivity) {
        this.workflowActivities.add(workflowActivity);
    }

    /**
     * Keeps an activity only if its status is in the array, its bucket order equals bkt, and it is
     * not nullified unless getNullified is true. For example, {NEW, WAITING} with bkt 1 and false
     * yields non-nullified NEW or WAITING activities of bucket 1. bkt and each activity's bucket
     * must be non-null.
     */
    public List<WorkflowActivity> getWorkflowActivitiesOfStatus(Activity.Status[] status, Long bkt, boolean getNullified) {
        List<WorkflowActivity> wfActivities = new ArrayList<WorkflowActivity>();
        for (WorkflowActivity workflowActivity : this.getWorkflowActivities()) {
            if (Arrays.asList(status).contains(workflowActivity.getStatus()) && workflowActivity.getBucket().getOrder().longValue() == bkt.longValue()
                    && (getNullified || (!getNullified && !workflowActivity.isNullified()))) {
                wfActivities.add(workflowActivity);
            }
        }
        return wfActivities;
    }

    public List<WorkflowActivity> getErrorActivities() {
        return errorActivities;
    }

    /**
     * Built from the uuid alone so that it agrees with equals; calling setUuid changes the hash,
     * and the object would then not be found in a hash-based collection it was already in.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Workflow))
            return false;
        Workflow other = (Workflow)obj;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!getUuid().equals(other.getUuid()))
            return false;
        return true;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "Workflow [id=" + id + ", uuid=" + uuid + ", workflowName=" + workflowName + ", state=" + state + ", lastRun="
                + lastRun + ", currentBucket=" + currentBucket + ", memo=" + memo + "]";
    }

}
