/*
 * Persists one activity of a workflow as a row of workflow_activities, joined to its Workflow
 * through workflow_id. activityId names the Activity bean to run, and the embedded Bucket carries
 * the bucket name and order. The embedded Activity.Record keeps the activity's running data in the
 * same row. A new object starts with status NEW, nullified false, a fresh random uuid and empty
 * Bucket and Record objects, so callers can set their fields without a null check.
 */
package com.pelvaro.cpbm.workflow.model;

import com.pelvaro.cpbm.workflow.activity.Activity;
import com.vmops.model.EntityBase;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One activity of a {@link Workflow}: the bean name of the {@link Activity} to run, the bucket it belongs to, its
 * status and its persistent {@link Activity.Record}. A nullified activity has been replaced by a reset.
 */
@Entity
@Table(name = "workflow_activities")
public class WorkflowActivity implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id = 0L;

    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "name")
    private String name;

    @Column(name = "activity_id")
    private String activityId;

    @ManyToOne
    @JoinColumn(name = "workflow_id")
    private Workflow workflow;

    /**
     * Stored as the constant's name, so renaming a Status constant would leave existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private Activity.Status status = Activity.Status.NEW;

    @Column(name = "nullified")
    private boolean nullified = false;

    /**
     * Embedded, so the bucket's columns live in workflow_activities itself rather than in a
     * separate table.
     */
    @Embedded
    private Activity.Bucket bucket = new Activity.Bucket();

    @Embedded
    private Activity.Record activityRecord = new Activity.Record();

    public WorkflowActivity() {
    }

    /**
     * Bucket order and name go into the embedded Bucket; status, nullified, uuid and the record
     * keep their field defaults.
     */
    public WorkflowActivity(Integer bucketOrder, String activityId, Workflow workflow, String name, String bucketName) {
        this.bucket.setOrder(bucketOrder);
        this.bucket.setName(bucketName);
        this.activityId = activityId;
        this.workflow = workflow;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getActivityId() {
        return activityId;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public Activity.Status getStatus() {
        return status;
    }

    public void setStatus(Activity.Status status) {
        this.status = status;
    }

    public boolean isNullified() {
        return nullified;
    }

    public void setNullified(boolean nullified) {
        this.nullified = nullified;
    }

    public Activity.Bucket getBucket() {
        return bucket;
    }

    public Activity.Record getActivityRecord() {
        return activityRecord;
    }
}
