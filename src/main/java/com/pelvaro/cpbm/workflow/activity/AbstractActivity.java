package com.pelvaro.cpbm.workflow.activity;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.vmops.service.DateTimeService;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Hours;

/**
 * Abstract Activity class, that implements a few standard functions, to be
 * reused by other activities
 * 
 */
public abstract class AbstractActivity implements Activity {
    private static Logger logger = Logger.getLogger(AbstractActivity.class);

    /**
     * Null or -1 disables the time limit. Otherwise run returns FAILURE once this many whole hours
     * have passed since the record started.
     */
    private Integer failureThresholdInHours;
    private DateTimeService dateTimeService;

    /** Service used to fetch time related functions */
    public void setDateTimeService(DateTimeService dateTimeService) {
        this.dateTimeService = dateTimeService;
    }

    /**
     * START NO OP for start method
     * 
     * @see com.pelvaro.cpbm.workflow.activity.Activity#start(com.pelvaro.cpbm.core.workflow.model.BusinessTransaction,
     *      com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    public void start(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException {
    }

    /**
     * RUN, first checks if activity complete; if yes, then returns SUCCESS;
     * otherwise attempts to do the action again
     * 
     * @throws WorkflowActivityExecutionException
     * 
     * @see com.pelvaro.cpbm.workflow.activity.Activity#run(com.pelvaro.cpbm.core.workflow.model.BusinessTransaction,
     *      com.pelvaro.cpbm.workflow.activity.Activity.Record)
     */
    @Override
    public Activity.Status run(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException {

        // first if failure threshold reached mark activity as
        // failed
        if (isFailureThresholdReached(record)) {
            // The threshold is checked before completion, so an activity past its deadline reports
            // FAILURE even if its work has already finished.
            return Activity.Status.FAILURE;
        } else {
            Activity.Status activityStatus;
            // if previous activity run completed mark activity as success
            if (isActivityComplete(businessTransaction, record)) {
                logger.trace("Activity completed: Status is SUCCESS");
                activityStatus = Activity.Status.SUCCESS;
            } else { // else re-do activity
                // Reached only when isActivityComplete returned false. A null from that method
                // throws NullPointerException when it is unboxed for the if.
                activityStatus = doActivity(businessTransaction, record);
            }
            return activityStatus;
        }
    }

    /**
     * TEST to check if activity is complete. Must be implemented by activities
     * 
     * @throws WorkflowActivityExecutionException
     */
    protected abstract Boolean isActivityComplete(BusinessTransaction businessTransaction, Record record)
            throws WorkflowActivityExecutionException;

    /**
     * DO activity. Must be implemented by activities
     * 
     * @throws WorkflowActivityExecutionException
     */
    protected abstract Activity.Status doActivity(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException;

    /**
     * TEST to check if the failure threshold is reached
     * 
     * @param record
     * @return true if the activity started at least failureThresholdInHours hours ago
     */
    private boolean isFailureThresholdReached(Activity.Record record) {
        // A record with no start date never fails on time. dateTimeService must be set whenever a
        // threshold is set, because it is used only here.
        if (failureThresholdInHours != null && failureThresholdInHours != -1 && record.getStartedAt() != null) {
            // hoursBetween counts whole hours only. With a threshold of 2, a record started 1h59m
            // ago is not yet failed.
            int hoursSinceStart = Hours.hoursBetween(new DateTime(record.getStartedAt()),
                    new DateTime(dateTimeService.getCurrentDate())).getHours();
            return hoursSinceStart >= failureThresholdInHours;
        } else
            return false;
    }

    /** Contains the number of hours after which the action must be marked failed */
    public void setFailureThresholdInHours(Integer failureThresholdInHours) {
        this.failureThresholdInHours = failureThresholdInHours;
    }
}
