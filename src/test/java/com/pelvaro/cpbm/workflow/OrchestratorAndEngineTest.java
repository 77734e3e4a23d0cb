/*
 * Tests how the orchestrator starts a workflow for a triggered transaction and how each engine run
 * advances it. Tests create tenants and transactions through WorkflowTestSupport, start them with
 * triggerAndStart or startOwn, call workflowEngine.run one or more times, and between runs change
 * task states or tenant data so waiting activities can finish or fail. States are then read back
 * with workflowOf and reload rather than taken from the objects the test already holds. WORKFLOWS
 * supplies two definitions that are used only through startOwn.
 */
package com.pelvaro.cpbm.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.vmops.model.DepositRecord;
import com.vmops.model.PaymentMode;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.math.BigDecimal;

import org.junit.Test;

public class OrchestratorAndEngineTest extends WorkflowTestSupport {

    /** Definitions the bundle lacks: one whose only bucket is 2; one whose bucket also names an activity that is not there. */
    private static final String WORKFLOWS = "<Workflows><Workflow name=\"late\"><Bucket order=\"2\" name=\"b\">"
            + "<Activity name=\"email\" classRef=\"verifyMasterUserEmailActivity\"/></Bucket></Workflow>"
            + "<Workflow name=\"pair\"><Bucket order=\"0\" name=\"b\">"
            + "<Activity name=\"approval\" classRef=\"tenantOwnerApprovalActivity\"/>"
            + "<Activity name=\"missing\" classRef=\"missingActivity\"/></Bucket></Workflow></Workflows>";

    /**
     * A NEW to ACTIVE state change for the given tenant, built but not yet stored or triggered.
     */
    private static BusinessTransaction activation(Tenant tenant) {
        return new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE);
    }

    /**
     * Marks the owner's email as verified in the database; the returned Tenant's owner object was
     * built before the update, so it does not show the change.
     */
    private static Tenant verifiedTenant() {
        Tenant tenant = newTenant(PaymentMode.INVOICE);
        update(User.class, tenant.getOwner().getId(), owner -> owner.setEmailVerified(true));
        return tenant;
    }

    /** Starts the named workflow of WORKFLOWS and stores the transaction with its uuid. */
    private static BusinessTransaction startOwn(String name, BusinessTransaction transaction) throws Exception {
        // The workflow is started while WORKFLOWS is loaded; the bundle files come back once
        // withOverride ends, yet the started workflow's activities are already stored, so later
        // engine runs in these tests still find them. The transaction is only persisted, never
        // triggered, so the orchestrator and resolver are bypassed and its type does not matter.
        DefinitionsAndResolverTest.withOverride(null, WORKFLOWS,
                () -> transaction.setWorkflowId(workflowEngine.startWorkflow(name).getUuid()));
        // The uuid is set before persisting so the stored row carries it, which workflowOf relies
        // on.
        return persist(transaction);
    }

    @Test
    public void startStoresTheWorkflowUuidOnTheTransaction() {
        BusinessTransaction transaction = triggerAndStart(activation(newTenant(PaymentMode.INVOICE)));
        // Reloading checks the uuid that was stored, not just the one on the returned object; the
        // workflow is still NEW because the engine has not run.
        Workflow workflow = workflowService.locate(reload(transaction).getWorkflowId());
        assertEquals("tenantActivation", workflow.getWorkflowName());
        assertEquals(Workflow.State.NEW, workflow.getState());
    }

    @Test
    public void startCompletesATransactionWithoutMatchAtOnce() {
        // paymentInfoChange has no bundle match, so start finishes the transaction at once with
        // SUCCESS, an end date and no workflow id.
        BusinessTransaction transaction = triggerAndStart(new PaymentInfoChangeTransaction(newTenant(PaymentMode.INVOICE)));
        assertEquals(BusinessTransaction.State.SUCCESS, transaction.getState());
        assertNotNull(transaction.getEndDate());
        assertNull(transaction.getWorkflowId());
    }

    @Test
    public void startSetsErrorWhenTheDefinitionIsUnknown() throws Exception {
        // The map sends paymentInfoChange to "missing", a name with no definition, so start marks
        // the transaction ERROR and stores no workflow id.
        DefinitionsAndResolverTest.withOverride("<TransactionWorkflowMap><Match type=\"paymentInfoChange\" rule=\"{true}\""
                + " workflow=\"missing\"/></TransactionWorkflowMap>", null, () -> {
                    BusinessTransaction transaction = triggerAndStart(
                            new PaymentInfoChangeTransaction(newTenant(PaymentMode.INVOICE)));
                    assertEquals(BusinessTransaction.State.ERROR, transaction.getState());
                    assertNull(transaction.getWorkflowId());
                });
    }

    @Test
    public void startWorkflowCreatesTheDefinitionsActivitiesAtBucketZero() {
        Workflow workflow = workflowService.locate(workflowEngine.startWorkflow("creditCardTenantActivation").getUuid());
        // Terminated straight away; the assertions read the object located before terminate, so
        // they still see NEW.
        workflowService.terminate(workflow.getUuid());
        assertEquals("creditCardTenantActivation", workflow.getWorkflowName());
        assertEquals(Workflow.State.NEW, workflow.getState());
        assertEquals(Long.valueOf(0), workflow.getCurrentBucket());
        StringBuilder activities = new StringBuilder();
        for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
            // Each activity renders as bucket order, id and status, e.g.
            // "0verifyMasterUserEmailActivityNEW "; the expected string fixes both the list order
            // and one activity in each of buckets 0 to 3.
            activities.append(activity.getBucket().getOrder() + activity.getActivityId() + activity.getStatus() + " ");
        }
        assertEquals("0verifyMasterUserEmailActivityNEW 1collectCreditCardInfoActivityNEW "
                + "2verifyCreditCardInfoActivityNEW 3createOSSAccountsActivityNEW ", activities.toString());
    }

    @Test
    public void runMovesBucketByBucketAndCompletesTheTransaction() {
        // Verified email, payment info "PO 1" and a deposit of TEN let one run pass buckets 0 to 2
        // and stop at bucket 3; once internalApprovalActivity's task is SUCCESS the next run
        // completes the workflow and the transaction.
        Tenant tenant = verifiedTenant();
        update(Tenant.class, tenant.getId(), t -> t.getTenantExtraInformation().setPaymentInfo("PO 1"));
        persist(new DepositRecord(tenant, BigDecimal.TEN));
        BusinessTransaction transaction = triggerAndStart(activation(tenant));
        workflowEngine.run();
        Workflow workflow = workflowOf(transaction);
        assertEquals(Workflow.State.RUNNING, workflow.getState());
        assertEquals(Long.valueOf(3), workflow.getCurrentBucket());
        assertEquals(BusinessTransaction.State.RUNNING, reload(transaction).getState());
        setTaskState(activity(workflow, "internalApprovalActivity"), Task.State.SUCCESS);
        workflowEngine.run();
        assertEquals(Workflow.State.COMPLETED, workflowOf(transaction).getState());
        assertEquals(BusinessTransaction.State.SUCCESS, reload(transaction).getState());
    }

    @Test
    public void runPassesBucketsWithoutActivities() throws Exception {
        // "late" has only bucket 2, so one run passes the empty buckets 0 and 1 and leaves its
        // single activity IN_PROGRESS in a RUNNING workflow.
        BusinessTransaction transaction = startOwn("late", activation(newTenant(PaymentMode.INVOICE)));
        workflowEngine.run();
        Workflow workflow = workflowOf(transaction);
        assertEquals(Workflow.State.RUNNING, workflow.getState());
        assertEquals(Long.valueOf(2), workflow.getCurrentBucket());
        assertEquals(Activity.Status.IN_PROGRESS, activity(workflow, "verifyMasterUserEmailActivity").getStatus());
    }

    @Test
    public void aThrowingActivitySetsErrorAndEndsItsSiblingsAndTasks() throws Exception {
        // "pair" puts the approval activity and an activity whose classRef no bean has in bucket
        // 0; one run must mark both activities, the workflow and the transaction ERROR, and the
        // task the approval activity created TERMINATED, read fresh with load.
        BusinessTransaction transaction = startOwn("pair", new PaymentInfoChangeTransaction(newTenant(PaymentMode.INVOICE)));
        workflowEngine.run();
        Workflow workflow = workflowOf(transaction);
        assertEquals(Workflow.State.ERROR, workflow.getState());
        assertEquals(BusinessTransaction.State.ERROR, reload(transaction).getState());
        WorkflowActivity approval = activity(workflow, "tenantOwnerApprovalActivity");
        assertEquals(Activity.Status.ERROR, approval.getStatus());
        assertEquals(Activity.Status.ERROR, activity(workflow, "missingActivity").getStatus());
        assertEquals(Task.State.TERMINATED, load(Task.class, approval.getActivityRecord().getTask().getId()).getState());
    }

    @Test
    public void aFailedTaskSetsFailureAndTheEndDate() {
        // The email is verified but no payment info is set, so the first run waits on
        // collectPaymentInfoActivity; after its task is marked FAILURE the next run fails the
        // workflow and the transaction and sets the transaction's end date.
        BusinessTransaction transaction = triggerAndStart(activation(verifiedTenant()));
        workflowEngine.run();
        setTaskState(activity(workflowOf(transaction), "collectPaymentInfoActivity"), Task.State.FAILURE);
        workflowEngine.run();
        assertEquals(Workflow.State.FAILURE, workflowOf(transaction).getState());
        BusinessTransaction failed = reload(transaction);
        assertEquals(BusinessTransaction.State.FAILURE, failed.getState());
        assertNotNull(failed.getEndDate());
    }
}
