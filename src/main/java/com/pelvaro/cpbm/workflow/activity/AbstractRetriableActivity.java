package com.pelvaro.cpbm.workflow.activity;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.vmops.service.DateTimeService;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Hours;

/**
 * Retries attemptActivityRun at most noOfRetries times, with at least timeBetweenRetriesInHours
 * between attempts. Subclasses supply the count and the last attempt time.
 */
public abstract class AbstractRetriableActivity implements Activity {

    protected DateTimeService dateTimeService;

    /** Service used for time related calculations */
    public void setDateTimeService(DateTimeService dateTimeService) {
        this.dateTimeService = dateTimeService;
    }

    /**
     * Starts with zero retries and no last retry time.
     */
    public static class ActivityRecordData {

        private int noOfRetries = 0;
        private Date lastRetryAt;

        public int getNoOfRetries() {
            return noOfRetries;
        }

        public void setNoOfRetries(int noOfRetries) {
            this.noOfRetries = noOfRetries;
        }

        public Date getLastRetryAt() {
            return lastRetryAt;
        }

        public void setLastRetryAt(Date lastRetryAt) {
            this.lastRetryAt = lastRetryAt;
        }
    }

    /**
     * Number of times the activity must be retried before considering the activity has failed
     */
    private Integer noOfRetries = 1;

    /**
     * The time (in hours) between two consecutive activity retries
     */
    private Integer timeBetweenRetriesInHours = 1;

    public void setNoOfRetries(Integer noOfRetries) {
        this.noOfRetries = noOfRetries;
    }

    public void setTimeBetweenRetriesInHours(Integer timeBetweenRetriesInHours) {
        this.timeBetweenRetriesInHours = timeBetweenRetriesInHours;
    }

    @Override
    public Status run(BusinessTransaction businessTransaction, Record activityRecord)
            throws WorkflowActivityExecutionException {

        Activity.Status activityStatus;

        // if activity complete then mark as complete
        if (isActivityCompleted(businessTransaction, activityRecord)) {
            // Completion alone is not success. A completed activity whose task ended in FAILURE
            // reports FAILURE.
            if (activityRecord.getTask() != null && activityRecord.getTask().getState() == Task.State.FAILURE) {
                activityStatus = Activity.Status.FAILURE;
            } else {
                activityStatus = Activity.Status.SUCCESS;
            }
        }
        // can execute activity run
        else if (canAttemptActivityRun(activityRecord)) {
            int retryCount = getRetryCount(activityRecord);
            // With the default of 1, a single attempt is allowed. Once getRetryCount reports 1,
            // the next unthrottled run throws instead of returning a status. A throttled run never
            // reaches this check, so it never throws.
            if (retryCount >= noOfRetries) {
                // throw error
                throw new WorkflowActivityExecutionException(
                        "Number of retries exceeded. Current number of retries=" + noOfRetries);
            } else {
                activityStatus = attemptActivityRun(businessTransaction, activityRecord);
            }
        }
        // throttled
        // mark as waiting if manual
        else if (isManualActivity()) {
            // return waiting
            activityStatus = Activity.Status.WAITING;
        }
        // else mark as in progress
        else {
            // Reached only when throttled and not manual. A throttled manual activity reports
            // WAITING instead.
            activityStatus = Activity.Status.IN_PROGRESS;
        }

        return activityStatus;
    }

    /**
     * Test if the activity is not being throttled
     * 
     * @param activityRecord
     * @return true if the activity may be run now
     */
    private boolean canAttemptActivityRun(Activity.Record activityRecord) {
        // calc time between last retry and now
        // throttled if does not cross time of throttle

        if (getLastRetry(activityRecord) == null) {
            // No recorded retry means the first attempt is never throttled.
            return true;
        } else {
            int hoursSinceLastRetry = Hours.hoursBetween(new DateTime(getLastRetry(activityRecord)),
                    new DateTime(dateTimeService.getCurrentDate())).getHours();
            // Whole hours only. With the default gap of 1, a run 59 minutes after the last retry
            // is still throttled. A gap of 0 turns throttling off.
            if (hoursSinceLastRetry >= timeBetweenRetriesInHours) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Attempt a run of the activity
     * 
     * @param businessTransaction
     * @param activityRecord
     * @return status of the activity after the attempt
     */
    protected abstract Activity.Status attemptActivityRun(BusinessTransaction businessTransaction, Record activityRecord)
            throws WorkflowActivityExecutionException;

    /**
     * Implement test if the current activity has been complete.
     * 
     * @param activityRecord
     * @return true if the activity is complete
     * @throws WorkflowActivityExecutionException
     */
    protected abstract boolean isActivityCompleted(BusinessTransaction businessTransaction, Record activityRecord)
            throws WorkflowActivityExecutionException;

    /**
     * Number of times run has been attempted
     * 
     * @param activityRecord
     * @return number of attempted runs
     */
    protected abstract int getRetryCount(Activity.Record activityRecord) throws WorkflowActivityExecutionException;

    /**
     * Null means no attempt has been made yet, so the next run may attempt at once.
     */
    protected abstract Date getLastRetry(Activity.Record activityRecord) throws WorkflowActivityExecutionException;

    /**
     * Check if the current activity is manual
     * 
     * @return true if the activity is manual
     */
    protected abstract boolean isManualActivity() throws WorkflowActivityExecutionException;

}
