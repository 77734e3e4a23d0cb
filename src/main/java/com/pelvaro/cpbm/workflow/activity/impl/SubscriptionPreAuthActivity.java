/*
 * Pre-authorizes a subscription's payment as a retriable, non-manual workflow step. The completion
 * check looks only at whether the subscription holds a pre-auth transaction id. A run refuses
 * tenants whose payment mode is not credit card; otherwise it asks SubscriptionService to
 * pre-authorize and treats a payment gateway exception as retryable. Retry count and last retry
 * time are kept as JSON in the record data, created by start and updated by each run.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.workflow.activity.AbstractRetriableActivity;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.service.exceptions.PaymentGatewayServiceException;
import com.vmops.utils.JSONUtils;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Activity for Pre authorization on subscription. This is done in case payment
 * mode is credit card.
 */
public class SubscriptionPreAuthActivity extends AbstractRetriableActivity {

    private static Logger            logger = Logger.getLogger(SubscriptionPreAuthActivity.class);
    private SubscriptionService      subscriptionService;

    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    @Override
    protected boolean isActivityCompleted(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException {
        logger.trace("Entering isActivityComplete");
        SubscriptionActivationTransaction activationTransaction = (SubscriptionActivationTransaction) businessTransaction;
        Subscription sub = activationTransaction.getSubscription();
        // completed once the subscription carries a pre auth transaction id
        return sub.getPreAuthTransId() != null;
    }

    @Override
    protected Activity.Status attemptActivityRun(BusinessTransaction businessTransaction, Activity.Record activityRecord)
            throws WorkflowActivityExecutionException {

        SubscriptionActivationTransaction activationTransaction = (SubscriptionActivationTransaction) businessTransaction;
        Subscription sub = activationTransaction.getSubscription();
        Tenant tenant = sub.getTenant();
        logger.debug("In SubscriptionPreAuthActivity.attemptActivityRun()  for subscription:" + sub + " under tenant:"
                + tenant.getAccountId());

        // This FAILURE returns before the try, so the finally block does not run and the retry
        // count and last retry date stay unchanged.
        if (!tenant.isPaymentModeCreditCard()) {
            logger.error("To make pre authorization on subscription , payment mode should be credicard."
                    + " Activity failed");
            return Activity.Status.FAILURE;
        }
        try {
            // Only PaymentGatewayServiceException is caught; any other exception from this call
            // leaves the method, though the finally block still updates the retry data, and if
            // that update fails its ERROR return discards the exception.
            subscriptionService.preAuthSubscription(sub);
            return Activity.Status.SUCCESS;
        } catch (PaymentGatewayServiceException pgse) {
            logger.warn("Error in processing pre authorization for subscription:" + sub, pgse);
            // Gateway errors give IN_PROGRESS rather than FAILURE, so the step stays open for
            // another attempt.
            return Activity.Status.IN_PROGRESS;
        } finally {
            // A return in this finally overrides the SUCCESS from try or the IN_PROGRESS from
            // catch, so unreadable record data turns either outcome into ERROR.
            String data = activityRecord.getData();
            try {
                ActivityRecordData arData = JSONUtils.fromJSONString(data, ActivityRecordData.class);
                arData.setNoOfRetries(arData.getNoOfRetries() + 1);
                arData.setLastRetryAt(dateTimeService.getCurrentDate());
                activityRecord.setData(JSONUtils.toJSONString(arData));
            } catch (Exception e) {
                logger.error("Error while creating object from/to payload: " + data, e);
                return Activity.Status.ERROR;
            }
        }
    }

    @Override
    public void start(BusinessTransaction businessTransaction, Activity.Record activityRecord)
            throws WorkflowActivityExecutionException {
        try {
            // Seeds the JSON that getRetryCount, getLastRetry and the finally block of
            // attemptActivityRun parse.
            activityRecord.setData(JSONUtils.toJSONString(new ActivityRecordData()));
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isManualActivity() throws WorkflowActivityExecutionException {
        return false;
    }

    @Override
    protected int getRetryCount(Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        // Counter raised by every run that gets past the credit card check.
        String data = activityRecord.getData();
        ActivityRecordData arData;
        try {
            arData = JSONUtils.fromJSONString(data, ActivityRecordData.class);
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
        return arData.getNoOfRetries();
    }

    @Override
    protected Date getLastRetry(Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        String data = activityRecord.getData();
        ActivityRecordData arData;
        try {
            arData = JSONUtils.fromJSONString(data, ActivityRecordData.class);
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
        return arData.getLastRetryAt();
    }

}
