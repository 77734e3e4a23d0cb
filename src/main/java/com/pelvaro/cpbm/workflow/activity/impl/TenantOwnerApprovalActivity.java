/*
 * Runs a manual approval step in which the tenant owner receives a task and is emailed until the
 * task is approved or rejected. On the first attempt attemptActivityRun creates a PENDING Task
 * assigned to the actorRole authority. If the creator of a subscription activation already holds
 * that authority, it marks the task approved at once; otherwise it sends the email. Later attempts
 * only read the task's state, which is changed outside this class, and resend the email while it
 * stays pending. Retry count and last-attempt time are kept as JSON in the record's data. start
 * must therefore run before any attempt, since attempts, getRetryCount and getLastRetry all parse
 * that data.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.workflow.activity.AbstractRetriableActivity;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.internal.service.EmailService;
import com.vmops.model.Channel;
import com.vmops.model.User;
import com.vmops.portal.config.Configuration;
import com.vmops.service.AuthorityService;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.EmailDeliveryException;
import com.vmops.utils.JSONUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * This activity waits for manual approval by a user with given
 * authority. Once a task is approved, activity is marked as success. Once
 * rejected, the activity fails. Till then the activity remains in waiting state.
 * 
 * <br>
 * An approval is implicitly given for a subscription activation when the
 * creator of the subscription has the <code>actorRole</code>
 * 
 * <br>
 * An email is sent out to notify the user about the task
 * 
 */
public class TenantOwnerApprovalActivity extends
        AbstractRetriableActivity {

    private static Logger logger = Logger
            .getLogger(TenantOwnerApprovalActivity.class);

    /**
     * Type string given to every Task this activity creates.
     */
    private String taskType;
    /**
     * Authority name with two uses: it picks the authority the new task is assigned to, and it is
     * the role checked on the subscription creator for automatic approval.
     */
    private String actorRole;
    private EmailService emailService;
    private AuthorityService authorityService;
    private UserService userService;
    private BusinessTransactionService businessTransactionService;
    private MessageSource messageSource;

    /**
     * Source of the default locale when the tenant's channel is missing or has no default locale
     * of its own.
     */
    private Configuration appConfiguration;


	public void setActorRole(String actorRole) {
        this.actorRole = actorRole;
    }
    
    public void setAppConfiguration(Configuration appConfiguration) {
		this.appConfiguration = appConfiguration;
	}

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setBusinessTransactionService(BusinessTransactionService businessTransactionService) {
        this.businessTransactionService = businessTransactionService;
    }

    /**
     * Stores an empty retry record as JSON in the record's data. A serialization failure is
     * rethrown unchecked as a RuntimeException, not as a WorkflowActivityExecutionException.
     */
    @Override
    public void start(BusinessTransaction businessTransaction,
            Record activityRecord) throws WorkflowActivityExecutionException {
        try {
            activityRecord.setData(JSONUtils
                    .toJSONString(new AbstractRetriableActivity.ActivityRecordData()));
        } catch (IOException e) {
            logger.error("error while setting the activity data", e); //$NON-NLS-1$
            throw new RuntimeException("cannot start the activity", e); //$NON-NLS-1$
        }
    }

    @Override
    protected Activity.Status attemptActivityRun(
            BusinessTransaction businessTransaction, Record activityRecord)
            throws WorkflowActivityExecutionException {
        // WAITING is the result unless a branch below changes it, so a pending task or a failed
        // email leaves the activity waiting.
        Activity.Status activityStatus = Activity.Status.WAITING;
        // A null task marks the first attempt for this record.
        Task action = activityRecord.getTask();
        try {
            if (action == null) {
                Task newTask = new Task(
                        taskType,
                        businessTransaction.getTenant(),
                        businessTransaction.getTenant().getOwner(),
                        businessTransaction,
                        Task.State.PENDING, authorityService
                                .findByAuthority(actorRole),
                        Task.DisplayMode.POPUP);
                // The task is attached before the auto-approval check, so the record holds it
                // whether it is approved now or left pending.
                activityRecord.setTask(newTask);
                if (autoApprove(businessTransaction)) {
                    logger.debug("Auto approving the subscription. Creator of subscription has the role required for approval ");
                    newTask.setState(Task.State.SUCCESS);
                    // The memo text is resolved in the locale chosen by getDefaultLocale from the
                    // tenant's source channel.
                    newTask.setMemo(messageSource.getMessage(
                            "activity.tenantOwnerApprovalActivity.auto.approval.message", null, null,
                            LocaleUtils.toLocale(getDefaultLocale(businessTransaction.getTenant().getSourceChannel()))));
                    activityStatus = Activity.Status.SUCCESS;
                } else {
                    sendEmail(businessTransaction, activityRecord);
                }
            } else if (action.getState() == Task.State.SUCCESS) {
                activityStatus = Activity.Status.SUCCESS;
            } else if (action.getState() == Task.State.FAILURE) {
                activityStatus = Activity.Status.FAILURE;
            } else if (action.getState() == Task.State.PENDING) {
                // A task still pending gets the email again on each attempt.
                sendEmail(businessTransaction, activityRecord);
            }
        } catch (EmailDeliveryException ede) {
            logger.warn("Failed to send email with exception:"
                    + ede.getMessage()
                    + " . Will try to send email again later.");
        } finally {
            // This block runs on every path, including success, so each call adds one retry. For
            // example, the count is 0 after start and 1 after the first attempt, even if that
            // attempt auto-approved. An IOException here replaces any exception already
            // propagating.
            try {
                ActivityRecordData data = JSONUtils.fromJSONString(
                        activityRecord.getData(), ActivityRecordData.class);
                data.setLastRetryAt(dateTimeService.getCurrentDate());
                data.setNoOfRetries(data.getNoOfRetries() + 1);
                activityRecord.setData(JSONUtils.toJSONString(data));
            } catch (IOException e) {
                throw new WorkflowActivityExecutionException(e.getMessage(), e);
            }
        }
        return activityStatus;
    }

    /**
     * Number of completed attempts, read back from the JSON written by start and
     * attemptActivityRun.
     */
    @Override
    protected int getRetryCount(Record activityRecord)
            throws WorkflowActivityExecutionException {
        try {
            return JSONUtils.fromJSONString(activityRecord.getData(),
                    ActivityRecordData.class).getNoOfRetries();
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Time of the most recent attempt, or whatever the JSON holds before the first attempt.
     */
    @Override
    protected Date getLastRetry(Record activityRecord)
            throws WorkflowActivityExecutionException {
        try {
            return JSONUtils.fromJSONString(activityRecord.getData(),
                    ActivityRecordData.class).getLastRetryAt();
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isManualActivity()
            throws WorkflowActivityExecutionException {
        return true;
    }

    /**
     * True only when a task exists and is in SUCCESS or FAILURE. A missing or pending task counts
     * as not completed.
     */
    @Override
    protected boolean isActivityCompleted(BusinessTransaction businessTransaction,
            Record activityRecord) throws WorkflowActivityExecutionException {
        Task action = activityRecord.getTask();
        if (action != null
                && (action.getState() == Task.State.SUCCESS || action.getState() == Task.State.FAILURE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the template model from the tenant, its owner and the current retry count, then
     * emails the owner. The count does not yet include the running attempt, because the finally
     * block increments it afterwards, so the first email sees 0.
     */
    private void sendEmail(BusinessTransaction transaction, Record record)
            throws WorkflowActivityExecutionException {
        ActivityRecordData data = null;
        try {
            data = JSONUtils.fromJSONString(record.getData(),
                    ActivityRecordData.class);
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", transaction.getTenant().getOwner());
        model.put("tenant", transaction.getTenant());
        model.put("noOfRetries", data.getNoOfRetries());
        Map<String, Object> attributes = businessTransactionService.getModelAttributesForDetails(transaction);
        // Transaction detail attributes are merged last, so on a key clash they overwrite user,
        // tenant or noOfRetries.
        if (attributes !=null && !attributes.isEmpty()) model.putAll(attributes);
        emailService.sendSupportEmail(
                EmailService.EmailTemplate.TENANT_ADMIN_APPROVAL, model,
                transaction.getTenant().getOwner());
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
    
    /**
     * Only subscription activations can be auto-approved, based on whether their creator holds
     * actorRole. Every other transaction type returns false and needs a manual decision.
     */
    private boolean autoApprove(BusinessTransaction transaction) {
        if (transaction instanceof SubscriptionActivationTransaction) {
            SubscriptionActivationTransaction activationtransaction = (SubscriptionActivationTransaction) transaction;
            User user = activationtransaction.getSubscription().getCreatedBy();
            return userService.hasAuthority(user, this.actorRole);
        }
        return false;
    }
    
    /**
     * Uses the channel's branding default locale when it is non-blank, and otherwise the
     * application default. A null channel also gets the application default.
     */
    private String getDefaultLocale(Channel channel) {
        if (channel != null) {
            return StringUtils.isNotBlank(channel.getChannelBrandingConfigurations().getDefaultLocale()) ? channel
                    .getChannelBrandingConfigurations().getDefaultLocale()
                    : appConfiguration.getDefaultLocale();
        } else {
            return appConfiguration.getDefaultLocale();
        }
    }
}
