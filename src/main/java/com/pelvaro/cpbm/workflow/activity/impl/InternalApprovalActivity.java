/*
 * Manual approval step that creates a pending task for a configured role and emails the configured
 * recipients until the task is resolved. The first run creates the task and sends the email. Later
 * runs map a SUCCESS or FAILURE task state to the activity status and resend the email while the
 * task is still PENDING. Every run updates the retry count and last retry time kept as JSON in the
 * record data, and the email model carries that count.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.workflow.activity.AbstractRetriableActivity;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.internal.service.EmailService;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.EmailAlias;
import com.vmops.service.AuthorityService;
import com.vmops.service.exceptions.EmailDeliveryException;
import com.vmops.utils.JSONUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This manual activity is used to send internal approval request. <br>
 * Email is sent to configurable email ids. While the task is pending, the
 * email is sent again on each retry.
 */
public class InternalApprovalActivity extends AbstractRetriableActivity {

    private static Logger   logger = Logger.getLogger(InternalApprovalActivity.class);

    /**
     * Comma-separated recipient list built by setToEmails and split on commas again when mailing.
     */
    private String          toEmails;
    private String          taskType;
    /**
     * Authority name passed to authorityService.findByAuthority when the task is created.
     */
    private String          actorRole;

    private Configuration   appConfig;
    private EmailService    emailService;
    private AuthorityService authorityService;

    public void setAppConfig(Configuration appConfig) {
        this.appConfig = appConfig;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    /**
     * Entries containing an at sign are kept as literal addresses; any other entry is uppercased
     * and resolved as an EmailAlias name through appConfig, so appConfig must already be set when
     * this setter runs. Example: one address plus the names support and nosuch keeps the address,
     * adds the configured address for SUPPORT if that constant exists, and drops nosuch after
     * logging the IllegalArgumentException from valueOf.
     */
    public void setToEmails(String emailsCSV) {
        String[] emails = emailsCSV.split(",");
        StringBuilder emailSB = new StringBuilder();

        for (String email : emails) {
            email = email.trim();

            if (email.contains("@")) {
                emailSB.append(email + ",");
            } else {
                try {
                    // Locale.ENGLISH keeps the uppercasing independent of the default locale, so
                    // names still match enum constants under locales with special casing rules.
                    emailSB.append(appConfig.getEmailAlias(EmailAlias.valueOf(email.toUpperCase(Locale.ENGLISH))));
                    emailSB.append(",");
                } catch (IllegalArgumentException e) {
                    logger.error("no email alias exists for a given name " + email + " ignoring this id", e);
                }
            }
        }
        // Drops the trailing comma left after the last entry; with no usable entries toEmails
        // becomes an empty string.
        if (emailSB.length() > 0) {
            emailSB.setLength(emailSB.length() - 1);
        }

        this.toEmails = emailSB.toString();
    }

    @Override
    public void start(BusinessTransaction businessTransaction, Activity.Record activityRecord)
            throws WorkflowActivityExecutionException {

        try {
            activityRecord.setData(JSONUtils.toJSONString(new ActivityRecordData()));
        } catch (IOException e) {
            logger.error("error while setting the activity data", e);
            throw new RuntimeException("cannot start the activity");
        }
    }

    @Override
    protected Activity.Status attemptActivityRun(BusinessTransaction businessTransaction, Activity.Record activityRecord)
            throws WorkflowActivityExecutionException {

        // Stays WAITING when the task is new or pending, when the email fails, or for any task
        // state not tested below.
        Activity.Status activityStatus = Activity.Status.WAITING;

        Task action = activityRecord.getTask();
        try {
            if (action == null) {
                // No task yet marks the first run: create a PENDING popup task for the tenant's
                // owner, assigned to the authority found for actorRole, then send the first email.
                activityRecord.setTask(new Task(taskType, businessTransaction.getTenant(),
                        businessTransaction
                        .getTenant().getOwner(), businessTransaction, Task.State.PENDING, authorityService
                        .findByAuthority(actorRole), Task.DisplayMode.POPUP));

                sendEmail(businessTransaction, activityRecord);

            } else if (action.getState() == Task.State.SUCCESS) {
                activityStatus = Activity.Status.SUCCESS;
            } else if (action.getState() == Task.State.FAILURE) {
                activityStatus = Activity.Status.FAILURE;
            } else if (action.getState() == Task.State.PENDING) {
                // While the task is undecided, each attempt mails the recipients again.
                sendEmail(businessTransaction, activityRecord);
            }
        } catch (EmailDeliveryException ede) {
            // A delivery failure is only logged; the status stays WAITING and the next attempt
            // sends again.
            logger.warn("Failed to send email with exception:" + ede.getMessage() + " . Will try to send email again later.");
        } finally {
            // Runs on every outcome, so the counter also includes the run that created the task.
            // An IOException here makes the method throw instead of returning a status.
            try {
                ActivityRecordData data = JSONUtils.fromJSONString(activityRecord.getData(),
                        ActivityRecordData.class);
                data.setLastRetryAt(dateTimeService.getCurrentDate());
                data.setNoOfRetries(data.getNoOfRetries() + 1);
                activityRecord.setData(JSONUtils.toJSONString(data));
            } catch (IOException e) {
                throw new WorkflowActivityExecutionException(e.getMessage(), e);
            }
        }

        return activityStatus;
    }

    @Override
    protected int getRetryCount(Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        try {
            return JSONUtils.fromJSONString(activityRecord.getData(), ActivityRecordData.class)
                    .getNoOfRetries();
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
    }

    @Override
    protected Date getLastRetry(Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        try {
            return JSONUtils.fromJSONString(activityRecord.getData(), ActivityRecordData.class)
                    .getLastRetryAt();
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean isManualActivity() throws WorkflowActivityExecutionException {
        return true;
    }

    @Override
    protected boolean isActivityCompleted(BusinessTransaction businessTransaction, Activity.Record activityRecord)
            throws WorkflowActivityExecutionException {

        Task action = activityRecord.getTask();
        // Only a task in SUCCESS or FAILURE counts as completed; a missing task or any other state
        // keeps the activity open.
        if (action != null
                && (action.getState() == Task.State.SUCCESS || action.getState() == Task.State.FAILURE)) {
            return true;
        }
        return false;
    }

    private void sendEmail(BusinessTransaction transaction, Activity.Record record)
            throws WorkflowActivityExecutionException {

        ActivityRecordData data;
        try {
            // Parsed before the finally block of attemptActivityRun raises the count, so the email
            // carries the count from before this attempt.
            data = JSONUtils.fromJSONString(record.getData(), ActivityRecordData.class);
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("user", transaction.getTenant().getOwner());
        model.put("tenant", transaction.getTenant());
        model.put("noOfRetries", data.getNoOfRetries());
        emailService.sendSupportEmail(EmailService.EmailTemplate.INTERNAL_APPROVAL, model, toEmails.split(","), null);
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setActorRole(String actorRole) {
        this.actorRole = actorRole;
    }


}
