package com.pelvaro.cpbm.workflow.activity;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * An activity within a {@link BusinessTransaction}. Should not contain any non-transient properties, instead all the
 * properties should be stored in Record object.<br />
 * {@link Activity} operates in following logical steps.<br />
 * <ul>
 * <li>start- start of the activity execution.</li>
 * <li>run - subsequent invocations after start is called execute a run. Depending upon the implementation of start and
 * run, an activity might either be completed in one run or might take up several runs (or iterations) before completion
 * </li>
 * </ul>
 * 
 */

public interface Activity {

    /**
     * The abstract activities shown return only WAITING, IN_PROGRESS, SUCCESS or FAILURE.
     */
    enum Status {
        NEW, WAITING, IN_PROGRESS, SUCCESS, FAILURE, ERROR, TERMINATED
    }

    /**
     * START activity. This is place where initial set up should happen.
     * 
     * @param businessTransaction the transaction inside which this activity is being executed
     * @param record activity data to share the state of multiple run calls of the same activity.
     * @throws WorkflowActivityExecutionException
     */
    public void start(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException;

    /**
     * RUN activity. This is executed again and again to complete an activity. for a manual activity, if the RUN call
     * ends up with the state WAITING, then a {@link Task} is created for the activity
     * 
     * @param businessTransaction the transaction inside which this activity is being executed
     * @param record activity data to share the state of multiple runs of the same activity.
     * @return status of the activity
     * 
     * @throws WorkflowActivityExecutionException
     */
    public Activity.Status run(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException;

    /**
     * Represents the persistent data associated with an {@link Activity} like the {@link Task}, number of runs for this
     * {@link Activity} etc. Used to hold information about the various activity instances.
     * 
     */
    @Embeddable
    class Record implements Serializable {

        /**
         * Record is embedded, so its fields are stored in the owning entity's table.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Used by AbstractActivity to measure the failure threshold. Null disables that check.
         */
        private Date startedAt;

        private Date lastRun;

        /* number of runs made for the activity */
        private Long numberOfexecutions = 0L;

        /* serialized activity data */
        private String data;

        /**
         * Optional link to the Task through action_id. It stays null until a manual activity first
         * returns WAITING.
         */
        @OneToOne(optional = true)
        @JoinColumn(name = "action_id", nullable = true)
        private Task task;

        public Date getLastRun() {
            return lastRun;
        }

        public void setLastRun(Date lastRun) {
            this.lastRun = lastRun;
        }

        public Long getNumberOfexecutions() {
            return numberOfexecutions;
        }

        public void setNumberOfexecutions(Long numberOfexecutions) {
            this.numberOfexecutions = numberOfexecutions;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public Date getStartedAt() {
            return startedAt;
        }

        public void setStartedAt(Date startedAt) {
            this.startedAt = startedAt;
        }

        public Task getTask() {
            return task;
        }

        public void setTask(Task task) {
            this.task = task;
        }

    }

    @Embeddable
    class Bucket implements Serializable, Comparable<Bucket> {

        private static final long serialVersionUID = 1L;

        @Column(name = "bucket")
        private Integer order;

        @Column(name = "bucket_name")
        private String name;

        public Integer getOrder() {
            return order;
        }

        public void setOrder(Integer bucketOrder) {
            this.order = bucketOrder;
        }

        public String getName() {
            return name;
        }

        public void setName(String bucketName) {
            this.name = bucketName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Null fields hash as 0, matching equals, which treats two null fields as equal.
            result = prime * result + ((order == null) ? 0 : order.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) // check for same reference
                return true;

            if (obj == null)
                return false;

            // Requires an exact class match, so a subclass instance never equals a plain Bucket.
            if (getClass() != obj.getClass())
                return false;

            Bucket other = (Bucket) obj;

            if (order == null) {
                if (other.order != null)
                    return false;
            } else if (!order.equals(other.order))
                return false;

            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;

            return true;
        }

        @Override
        public int compareTo(Bucket bucket) {

            // Orders by order alone, so buckets with the same order but different names compare as
            // 0 while not being equal. A sorted set keeps only one of them. A null order on either
            // side throws NullPointerException.
            return this.order.compareTo(bucket.getOrder());

        }

        @Override
        public String toString() {
            return "Bucket [bucket=" + order + ", bucketName=" + name + "]";
        }

    }
}
