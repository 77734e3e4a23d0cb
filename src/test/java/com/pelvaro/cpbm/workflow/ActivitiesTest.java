/*
 * Tests workflow activities against the Spring context of WorkflowTestSupport in two ways: whole
 * workflows advanced by calling workflowEngine.run() after each change to the data a waiting step
 * needs, and single Activity beans driven through start and run with a hand-built Activity.Record.
 * Outgoing email is captured by a log4j appender on the EmailService logger into a static list
 * that emailed() scans. Several tests swap shared beans (the payment gateway connector, the OSS
 * connector status, the pre-auth activity's clock), and restoreHost puts them back after every
 * test so later tests see the defaults.
 */
package com.pelvaro.cpbm.workflow;

import static com.pelvaro.cpbm.workflow.activity.Activity.Status.*;
import static org.junit.Assert.*;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.connector.OssConnector;
import com.pelvaro.cpbm.platform.connector.PaymentGatewayConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory.ConnectorType;
import com.pelvaro.cpbm.workflow.activity.AbstractRetriableActivity.ActivityRecordData;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.activity.Activity.Status;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.pelvaro.cpbm.workflow.activity.impl.CollectPaymentInfoActivity;
import com.pelvaro.cpbm.workflow.activity.impl.SubscriptionPreAuthActivity;
import com.pelvaro.cpbm.workflow.activity.impl.VerifyMasterUserEmailActivity;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.vmops.internal.service.EmailService;
import com.vmops.model.Authority;
import com.vmops.model.DepositRecord;
import com.vmops.model.PaymentMode;
import com.vmops.model.ProductBundle;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.AuthorityService;
import com.vmops.service.ChannelService;
import com.vmops.service.DateTimeService;
import com.vmops.service.TenantService;
import com.vmops.utils.JSONUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/**
 * The activities inside the workflows the engine runs, then the rules of their bases.
 */
public class ActivitiesTest extends WorkflowTestSupport {

    /**
     * Static and never cleared, so it collects messages from every test in the run; emailed() also
     * matches the tenant's toString to tell tests apart.
     */
    private static final List<String> emails = new ArrayList<String>();

    static {
        // the email stand-in only logs what it sends
        Logger.getLogger(EmailService.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // The rendered message is the text emailed() matches, starting with "Email
                // <template> to [<recipient>]".
                emails.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                // No layout is needed because append reads the already rendered message.
                return false;
            }
        });
    }

    /**
     * Set only by the OSS accounts test, so restoreHost deletes the disabled instance only when
     * that test created it.
     */
    private ServiceInstance disabledInstance;

    /**
     * Undoes every shared-bean change a test may make: the gateway goes back to the context bean,
     * the OSS connector is marked up, and the pre-auth activity gets the context's clock again.
     */
    @After
    public void restoreHost() {
        payingGateway(false);
        context.getBean("ossConnector", OssConnector.class).setStatus(true);
        context.getBean(SubscriptionPreAuthActivity.class).setDateTimeService(context.getBean(DateTimeService.class));
        // Deleting the disabled ServiceInstance keeps it out of createOSSAccountsActivity runs in
        // later tests.
        if (disabledInstance != null) {
            inTransaction(session -> {
                session.delete(disabledInstance);
                return null;
            });
        }
    }

    /**
     * Moves an invoice tenant's activation through each step by supplying what the current step
     * waits for, then running the engine once more: a verified owner email, payment info plus a
     * SUCCESS task, a deposit of 500, and finally a SUCCESS approval task.
     */
    @Test
    public void invoiceTenantActivationRunsEachActivityToCompletion() {
        Tenant tenant = newTenant(PaymentMode.INVOICE);
        BusinessTransaction transaction = triggerAndStart(activation(tenant));
        // Until the owner's email is verified, the first activity stays IN_PROGRESS.
        assertEquals(IN_PROGRESS, status(run(transaction), "verifyMasterUserEmailActivity"));

        update(User.class, tenant.getOwner().getId(), owner -> owner.setEmailVerified(true));
        Workflow workflow = run(transaction);
        WorkflowActivity paymentInfo = activity(workflow, "collectPaymentInfoActivity");
        assertEquals(WAITING, paymentInfo.getStatus());
        assertEquals("PAYMENT_INFO", paymentInfo.getActivityRecord().getTask().getType());

        // Both the tenant's payment info and a SUCCESS task are supplied before the next run.
        update(Tenant.class, tenant.getId(), t -> t.getTenantExtraInformation().setPaymentInfo("PO 1"));
        setTaskState(paymentInfo, Task.State.SUCCESS);
        workflow = run(transaction);
        assertEquals(IN_PROGRESS, status(workflow, "verifyDepositActivity"));

        persist(new DepositRecord(tenant, new BigDecimal("500")));
        workflow = run(transaction);
        WorkflowActivity approval = activity(workflow, "internalApprovalActivity");
        assertEquals(WAITING, approval.getStatus());
        assertEquals("INTERNAL_APPROVAL", approval.getActivityRecord().getTask().getType());
        // The internal approval step sends an INTERNAL_APPROVAL email to the support address
        // naming this tenant.
        assertTrue(emailed("INTERNAL_APPROVAL", "support@portal.example", tenant));

        setTaskState(approval, Task.State.SUCCESS);
        workflow = run(transaction);
        assertEquals(SUCCESS, status(workflow, "internalApprovalActivity"));
        assertEquals(SUCCESS, status(workflow, "createOSSAccountsActivity"));
        // Once the last activity succeeds, the workflow completes, the OSS account handle exists
        // and the transaction is stored as SUCCESS.
        assertEquals(Workflow.State.COMPLETED, workflow.getState());
        assertNotNull(ossHandle(tenant));
        assertEquals(BusinessTransaction.State.SUCCESS, reload(transaction).getState());
    }

    @Test
    public void creditCardTenantActivationWaitsForTheGatewayAccount() {
        Tenant tenant = newTenant(PaymentMode.CREDIT_CARD);
        update(User.class, tenant.getOwner().getId(), owner -> owner.setEmailVerified(true));
        BusinessTransaction transaction = triggerAndStart(activation(tenant));
        Workflow workflow = run(transaction);
        WorkflowActivity creditCard = activity(workflow, "collectCreditCardInfoActivity");
        assertEquals(WAITING, creditCard.getStatus());
        assertEquals("CC_INFO", creditCard.getActivityRecord().getTask().getType());

        setTaskState(creditCard, Task.State.SUCCESS);
        workflow = run(transaction);
        assertEquals(SUCCESS, status(workflow, "collectCreditCardInfoActivity"));
        // With the context's default gateway connector, verification stays IN_PROGRESS; installing
        // a gateway that reports an account lets the next run succeed.
        assertEquals(IN_PROGRESS, status(workflow, "verifyCreditCardInfoActivity"));

        payingGateway(true);
        workflow = run(transaction);
        assertEquals(SUCCESS, status(workflow, "verifyCreditCardInfoActivity"));
        assertEquals(SUCCESS, status(workflow, "createOSSAccountsActivity"));
        assertEquals(Workflow.State.COMPLETED, workflow.getState());
        assertNotNull(ossHandle(tenant));
    }

    @Test
    public void creditCardSubscriptionActivationRunsApprovalThenPreAuthorisation() {
        Tenant tenant = newTenant(PaymentMode.CREDIT_CARD);
        User creator = new User("admin-" + tenant.getAccountId());
        Authority role = context.getBean(AuthorityService.class).findByAuthority("ROLE_ACCOUNT_ADMIN");
        // Reuses the stored role when one exists and persists it only otherwise, so the role is
        // not stored twice.
        creator.getAuthorities().add(role != null ? role : persist(new Authority("ROLE_ACCOUNT_ADMIN")));
        persist(creator);
        Subscription subscription = persist(new Subscription(tenant, creator, ossInstance, new ProductBundle("B"), null));
        BusinessTransaction transaction = triggerAndStart(new SubscriptionActivationTransaction(subscription, false));
        Workflow workflow = run(transaction);
        assertEquals(SUCCESS, status(workflow, "tenantOwnerApprovalActivity"));
        assertEquals(IN_PROGRESS, status(workflow, "subscriptionPreAuthActivity"));

        payingGateway(true);
        // throttled for an hour
        assertEquals(IN_PROGRESS, status(run(transaction), "subscriptionPreAuthActivity"));
        // Moving only this activity's clock two hours ahead gets past the one-hour throttle on the
        // next run; restoreHost reinstalls the real clock.
        context.getBean(SubscriptionPreAuthActivity.class).setDateTimeService(new DateTimeService() {
            @Override
            public Date getCurrentDate() {
                return hoursFromNow(2);
            }
        });
        workflow = run(transaction);
        assertEquals(SUCCESS, status(workflow, "subscriptionPreAuthActivity"));
        assertEquals(Workflow.State.COMPLETED, workflow.getState());
        assertNotNull(load(Subscription.class, subscription.getId()).getPreAuthTransId());
    }

    /**
     * Uses one record started 3 hours ago against a verified owner. With no threshold set, and
     * with a 4-hour threshold, the email check succeeds; with a 3-hour threshold the same record
     * FAILs although the email is verified.
     */
    @Test
    public void failureThresholdFailsEvenACompleteActivityAndAManualActivityKeepsOneTask() {
        User owner = new User("verified");
        owner.setEmailVerified(true);
        BusinessTransaction transaction = activation(new Tenant("X", "X", owner, null));
        VerifyMasterUserEmailActivity verifyEmail = new VerifyMasterUserEmailActivity();
        verifyEmail.setDateTimeService(context.getBean(DateTimeService.class));
        Activity.Record record = new Activity.Record();
        record.setStartedAt(hoursFromNow(-3));
        assertEquals(SUCCESS, verifyEmail.run(transaction, record));
        verifyEmail.setFailureThresholdInHours(4);
        assertEquals(SUCCESS, verifyEmail.run(transaction, record));
        verifyEmail.setFailureThresholdInHours(3);
        assertEquals(FAILURE, verifyEmail.run(transaction, record));

        CollectPaymentInfoActivity paymentInfo = new CollectPaymentInfoActivity();
        paymentInfo.setDateTimeService(context.getBean(DateTimeService.class));
        paymentInfo.setAuthorityService(context.getBean(AuthorityService.class));
        // The record is still 3 hours old, so payment-info collection FAILs before any task is
        // created.
        paymentInfo.setFailureThresholdInHours(3);
        assertEquals(FAILURE, paymentInfo.run(transaction, record));
        assertNull(record.getTask());
        // Resetting the start time to now puts the record inside the threshold, so a PENDING task
        // is created and the activity WAITs.
        record.setStartedAt(new Date());
        assertEquals(WAITING, paymentInfo.run(transaction, record));
        Task task = record.getTask();
        assertEquals(Task.State.PENDING, task.getState());
        // A second run keeps the task already on the record instead of creating another.
        assertEquals(WAITING, paymentInfo.run(transaction, record));
        assertSame(task, record.getTask());
    }

    @Test
    public void retriableActivityIsThrottledFailsOnItsTaskAndStopsAfterItsRetries() throws Exception {
        Activity internalApproval = context.getBean("internalApprovalActivity", Activity.class);
        ActivityRecordData data = new ActivityRecordData();
        data.setNoOfRetries(30);
        data.setLastRetryAt(hoursFromNow(-23));
        Activity.Record record = new Activity.Record();
        // The record stores the retry data as a JSON string, so the data must be serialised again
        // after each change.
        record.setData(JSONUtils.toJSONString(data));
        assertEquals(WAITING, internalApproval.run(null, record));

        data.setLastRetryAt(hoursFromNow(-24));
        record.setData(JSONUtils.toJSONString(data));
        try {
            internalApproval.run(null, record);
            fail("retries exceeded");
        } catch (WorkflowActivityExecutionException expected) {
        }
        Task rejected = new Task();
        rejected.setState(Task.State.FAILURE);
        record.setTask(rejected);
        assertEquals(FAILURE, internalApproval.run(null, record));
    }

    @Test
    public void tenantOwnerApprovalIsAutomaticOnlyForACreatorWithTheRole() {
        Tenant tenant = newTenant(PaymentMode.INVOICE);
        User admin = new User("admin");
        admin.getAuthorities().add(new Authority("ROLE_ACCOUNT_ADMIN"));
        Task task = approval(tenant, admin, null, SUCCESS).getTask();
        assertEquals(Task.State.SUCCESS, task.getState());
        assertTrue(task.getMemo().startsWith("Approved automatically"));
        assertFalse(emailed("TENANT_ADMIN_APPROVAL", tenant.getOwner().getUsername(), tenant));

        // For the plain-user case, the bundle is registered with an empty revision in the tenant's
        // current channel revision before the approval runs.
        ProductBundle bundle = new ProductBundle("ActivitiesTest bundle");
        context.getBean(ChannelService.class).getCurrentChannelRevisionForTenant(tenant).getProductBundleRevisionsMap()
                .put(bundle, new ProductBundleRevision());
        assertEquals(Task.State.PENDING, approval(tenant, new User("plain"), bundle, WAITING).getTask().getState());
        assertTrue(emailed("TENANT_ADMIN_APPROVAL", tenant.getOwner().getUsername(), tenant));
    }

    @Test
    public void createOssAccountsRetriesADownConnectorAndSkipsDisabledServices() {
        Tenant tenant = newTenant(PaymentMode.INVOICE);
        BusinessTransaction transaction = activation(tenant);
        Activity createAccounts = context.getBean("createOSSAccountsActivity", Activity.class);
        OssConnector connector = context.getBean("ossConnector", OssConnector.class);
        connector.setStatus(false);
        Activity.Record record = new Activity.Record();
        createAccounts.start(transaction, record);
        assertEquals(IN_PROGRESS, createAccounts.run(transaction, record));
        connector.setStatus(true);
        assertEquals(IN_PROGRESS, createAccounts.run(transaction, record));
        assertNull(ossHandle(tenant));
        record = new Activity.Record();
        createAccounts.start(transaction, record);
        assertEquals(SUCCESS, createAccounts.run(transaction, record));
        assertNotNull(ossHandle(tenant));

        // a disabled instance needs no connector
        disabledInstance = persist(new ServiceInstance("disabled-" + tenant.getUuid(), "Old", "OSS", "Old", false));
        connector.setStatus(false);
        record = new Activity.Record();
        createAccounts.start(transaction, record);
        assertEquals(SUCCESS, createAccounts.run(transaction, record));
    }

    @Test
    public void creditCardInfoNeedsNoTaskWhenTheGatewayHoldsAnAccount() {
        BusinessTransaction transaction = activation(new Tenant());
        Activity collect = context.getBean("collectCreditCardInfoActivity", Activity.class);
        payingGateway(true);
        Activity.Record record = new Activity.Record();
        assertEquals(SUCCESS, collect.run(transaction, record));
        assertNull(record.getTask());
        Task pending = new Task();
        pending.setState(Task.State.PENDING);
        record.setTask(pending);
        assertEquals(WAITING, collect.run(transaction, record));
    }

    private static BusinessTransaction activation(Tenant tenant) {
        // Builds an unsaved NEW to ACTIVE state change, the transaction type that starts the
        // tenant activation workflows above.
        return new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE);
    }

    /**
     * Runs the shared engine once, then returns this transaction's workflow as workflowOf loads
     * it, so statuses reflect what that pass stored.
     */
    private static Workflow run(BusinessTransaction transaction) {
        workflowEngine.run();
        return workflowOf(transaction);
    }

    /**
     * Starts and runs tenantOwnerApprovalActivity once on an unsaved subscription activation,
     * asserts the returned status and hands back the record so callers can inspect its task.
     */
    private static Activity.Record approval(Tenant tenant, User creator, ProductBundle bundle, Status expected) {
        BusinessTransaction transaction = new SubscriptionActivationTransaction(
                new Subscription(tenant, creator, null, bundle, null), false);
        Activity approval = context.getBean("tenantOwnerApprovalActivity", Activity.class);
        Activity.Record record = new Activity.Record();
        approval.start(transaction, record);
        assertEquals(expected, approval.run(transaction, record));
        return record;
    }

    private static Status status(Workflow workflow, String activityId) {
        return activity(workflow, activityId).getStatus();
    }

    private static String ossHandle(Tenant tenant) {
        return context.getBean(TenantService.class).getTenantHandle(tenant.getUuid(), "oss-instance");
    }

    /**
     * The multiplier is a long, so the product is computed in long arithmetic; for example, 2
     * gives 7,200,000 ms ahead and -24 gives 86,400,000 ms back.
     */
    private static Date hoursFromNow(int hours) {
        return new Date(System.currentTimeMillis() + hours * 3600000L);
    }

    /**
     * An email counts only when its text starts with the template and bracketed recipient and also
     * contains this tenant's toString, which keeps messages from other tests in the shared list
     * from matching.
     */
    private static boolean emailed(String template, String to, Tenant tenant) {
        for (String email : emails) {
            if (email.startsWith("Email " + template + " to [" + to + "]") && email.contains(tenant.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * False reinstalls the context's paymentGatewayConnector bean; true installs an anonymous
     * connector that reports an account for every tenant. Either way, setConnectors receives a map
     * whose only entry is PAYMENT_GATEWAY.
     */
    private static void payingGateway(boolean paying) {
        Object gateway = !paying ? context.getBean("paymentGatewayConnector")
                : new PaymentGatewayConnector("payment-gateway-instance") {
                    @Override
                    public boolean isAccountExistInPaymentGateway(Tenant tenant) {
                        return true;
                    }
                };
        context.getBean(ConnectorManagementService.class)
                .setConnectors(Collections.<ConnectorType, Object>singletonMap(ConnectorType.PAYMENT_GATEWAY, gateway));
    }
}
