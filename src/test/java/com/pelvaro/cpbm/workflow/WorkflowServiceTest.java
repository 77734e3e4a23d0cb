/*
 * Tests the WorkflowService operations (running one activity, reset, terminate, lookups and
 * saving) and the role each one needs. Every test starts signed in as the system user through the
 * @Before of WorkflowTestSupport; signInAs swaps the security context for an "operator" holding a
 * single role, and resetAs puts the system user back in finally so later calls in the same test
 * run with it again. Workflows are brought to a chosen point by running the engine and setting
 * task states between runs, as waitingForApproval does.
 */
package com.pelvaro.cpbm.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.platform.bootstrap.PortalStart;
import com.pelvaro.cpbm.workflow.activity.Activity.Status;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.vmops.model.DepositRecord;
import com.vmops.model.PaymentMode;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class WorkflowServiceTest extends WorkflowTestSupport {

    private static final String PAYMENT = "collectPaymentInfoActivity";
    private static final String APPROVAL = "internalApprovalActivity";

    /**
     * Sets the owner's emailVerified flag before triggering, so the first bucket's email check
     * sees the chosen value.
     */
    private static BusinessTransaction activation(boolean emailVerified) {
        Tenant tenant = newTenant(PaymentMode.INVOICE);
        update(User.class, tenant.getOwner().getId(), u -> u.setEmailVerified(emailVerified));
        return triggerAndStart(new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE));
    }

    /** A tenant activation run up to its internal approval, which waits on a PENDING task. */
    private static BusinessTransaction waitingForApproval() {
        // First run passes the email check and waits on payment info; payment info, a SUCCESS
        // payment task and a deposit of TEN are all in place before the second run, which then
        // stops at the internal approval.
        BusinessTransaction transaction = activation(true);
        workflowEngine.run();
        Tenant tenant = transaction.getTenant();
        update(Tenant.class, tenant.getId(), t -> t.getTenantExtraInformation().setPaymentInfo("PO 1"));
        setTaskState(activity(workflowOf(transaction), PAYMENT), Task.State.SUCCESS);
        persist(new DepositRecord(tenant, BigDecimal.TEN));
        workflowEngine.run();
        return transaction;
    }

    private static void signInAs(String role) {
        // The three-argument token constructor marks the authentication as authenticated, so the
        // role checks see exactly the one given authority; the credentials are left null.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("operator",
                null, AuthorityUtils.createAuthorityList(role)));
    }

    private static void resetAs(String role, String uuid) {
        signInAs(role);
        // The system user is restored in finally even when reset throws AccessDeniedException.
        try {
            workflowService.reset(uuid);
        } finally {
            PortalStart.signInSystemUser();
        }
    }

    @Test
    public void executeStartsAndRunsTheActivityOfTheBeanNameAndSavesItsTaskOnTheFirstRunOnly() {
        BusinessTransaction transaction = activation(false);
        WorkflowActivity payment = activity(workflowOf(transaction), PAYMENT);
        // On a NEW activity, execute records a start time and a task of type PAYMENT_INFO, read
        // fresh with load, and returns WAITING.
        assertEquals(Status.WAITING, workflowService.execute(payment));
        assertNotNull(payment.getActivityRecord().getStartedAt());
        assertEquals("PAYMENT_INFO", load(Task.class, payment.getActivityRecord().getTask().getId()).getType());

        // A freshly located copy whose status is set to WAITING in memory only: execute still
        // returns WAITING, but its record shows no start time and a task without an id, so on this
        // call no start was recorded and the task was not saved.
        WorkflowActivity later = activity(workflowOf(transaction), PAYMENT);
        later.setStatus(Status.WAITING);
        assertEquals(Status.WAITING, workflowService.execute(later));
        assertNull(later.getActivityRecord().getStartedAt());
        assertNull(later.getActivityRecord().getTask().getId());
    }

    @Test
    public void executeThrowsWhenNoActivityHasTheBeanName() {
        Workflow workflow = workflowOf(activation(false));
        try {
            // Bucket 0 and an activity id that matches no bean; any RuntimeException passes, while
            // fail's AssertionError is not one and so escapes the catch.
            workflowService.execute(new WorkflowActivity(0, "noSuchActivity", workflow, "None", "none"));
            fail("executed an activity that no bean names");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void resetNeedsAnAccountRoleAndRenewsTheFailedActivityWithoutItsFailedTask() {
        // First run waits on payment; marking its task FAILURE makes the second run fail the
        // workflow and set the transaction's end date.
        BusinessTransaction transaction = activation(true);
        workflowEngine.run();
        String uuid = transaction.getWorkflowId();
        WorkflowActivity failed = activity(workflowOf(transaction), PAYMENT);
        setTaskState(failed, Task.State.FAILURE);
        workflowEngine.run();
        assertEquals(Workflow.State.FAILURE, workflowService.locate(uuid).getState());
        assertNotNull(reload(transaction).getEndDate());
        try {
            // Still the system user here; the reset must be refused and leave the workflow in
            // FAILURE.
            workflowService.reset(uuid);
            fail("reset with ROLE_USER only");
        } catch (AccessDeniedException expected) {
        }
        assertEquals(Workflow.State.FAILURE, workflowService.locate(uuid).getState());

        // With ROLE_ACCOUNT_CRUD the reset puts the workflow and the transaction back to RUNNING,
        // clears the end date, flags the failed activity as nullified and adds a NEW copy in the
        // same bucket without the failed task; activity then finds the copy because it skips
        // nullified entries, and the finished email activity keeps SUCCESS.
        resetAs("ROLE_ACCOUNT_CRUD", uuid);
        Workflow workflow = workflowService.locate(uuid);
        assertEquals(Workflow.State.RUNNING, workflow.getState());
        assertEquals(BusinessTransaction.State.RUNNING, reload(transaction).getState());
        assertNull(reload(transaction).getEndDate());
        assertTrue(load(WorkflowActivity.class, failed.getId()).isNullified());
        WorkflowActivity renewed = activity(workflow, PAYMENT);
        assertEquals(Status.NEW, renewed.getStatus());
        assertEquals(failed.getBucket(), renewed.getBucket());
        assertNull(renewed.getActivityRecord().getTask());
        assertEquals(Status.SUCCESS, activity(workflow, "verifyMasterUserEmailActivity").getStatus());
        // The next run takes the renewed activity back to WAITING.
        workflowEngine.run();
        assertEquals(Status.WAITING, activity(workflowService.locate(uuid), PAYMENT).getStatus());
    }

    @Test
    public void resetOfAnErrorWorkflowCarriesOverOnlyAPendingOrSuccessfulTask() {
        // Each state gets its own new transaction and workflow, so one pass leaves nothing behind
        // for the next.
        for (Task.State state : new Task.State[] {Task.State.TERMINATED, Task.State.PENDING, Task.State.SUCCESS}) {
            BusinessTransaction transaction = waitingForApproval();
            WorkflowActivity approval = activity(workflowOf(transaction), APPROVAL);
            // retries used up: the activity throws on its next run
            update(WorkflowActivity.class, approval.getId(),
                    a -> a.getActivityRecord().setData("{\"noOfRetries\":30}"));
            workflowEngine.run();
            // The run drives the workflow to ERROR while the approval task is still PENDING; the
            // task is set to the state under test only afterwards, just before reset.
            assertEquals(Workflow.State.ERROR, workflowOf(transaction).getState());
            setTaskState(approval, state);
            resetAs("ROLE_ACCOUNT_MGMT", transaction.getWorkflowId());
            Task task = activity(workflowOf(transaction), APPROVAL).getActivityRecord().getTask();
            // A TERMINATED task must not carry over, so the renewed activity has no task; a
            // PENDING or SUCCESS task must carry over with the id the original activity held.
            assertEquals(state == Task.State.TERMINATED ? null : approval.getActivityRecord().getTask().getId(),
                    task == null ? null : task.getId());
        }
    }

    @Test
    public void terminateEndsTheUnfinishedActivitiesOnly() {
        BusinessTransaction transaction = activation(true);
        // After one run the email activity is SUCCESS and payment is waiting; terminate must mark
        // payment and the not-yet-started verifyDepositActivity TERMINATED but keep SUCCESS.
        workflowEngine.run();
        workflowService.terminate(transaction.getWorkflowId());
        Workflow workflow = workflowOf(transaction);
        assertEquals(Workflow.State.TERMINATED, workflow.getState());
        assertEquals(Status.SUCCESS, activity(workflow, "verifyMasterUserEmailActivity").getStatus());
        assertEquals(Status.TERMINATED, activity(workflow, PAYMENT).getStatus());
        assertEquals(Status.TERMINATED, activity(workflow, "verifyDepositActivity").getStatus());
    }

    @Test
    public void locateByUuidAndTerminateNeedTheUserRole() {
        Workflow workflow = workflowOf(activation(false));
        // With ROLE_ACCOUNT_CRUD alone, lookup by numeric id works while locate and terminate by
        // uuid are refused; the closing check, still under that role, shows the workflow untouched
        // at NEW.
        signInAs("ROLE_ACCOUNT_CRUD");
        assertEquals(workflow, workflowService.locate(workflow.getId()));
        try {
            workflowService.locate(workflow.getUuid());
            fail("located by uuid without ROLE_USER");
        } catch (AccessDeniedException expected) {
        }
        try {
            workflowService.terminate(workflow.getUuid());
            fail("terminated without ROLE_USER");
        } catch (AccessDeniedException expected) {
        }
        assertEquals(Workflow.State.NEW, workflowService.locate(workflow.getId()).getState());
    }

    @Test
    public void completedWorkflowIsLeftAloneByResetAndTerminate() {
        BusinessTransaction transaction = waitingForApproval();
        setTaskState(activity(workflowOf(transaction), APPROVAL), Task.State.SUCCESS);
        workflowEngine.run();
        String uuid = transaction.getWorkflowId();
        // Both calls hit a COMPLETED workflow; terminate runs as the system user because resetAs
        // restored it, and neither may change the workflow, the approval activity or the
        // transaction.
        resetAs("ROLE_ACCOUNT_CRUD", uuid);
        workflowService.terminate(uuid);
        Workflow workflow = workflowService.locate(uuid);
        assertEquals(Workflow.State.COMPLETED, workflow.getState());
        assertEquals(Status.SUCCESS, activity(workflow, APPROVAL).getStatus());
        assertEquals(BusinessTransaction.State.SUCCESS, reload(transaction).getState());
    }

    @Test
    public void readsFindWorkflowsByStateIdAndUuidAndSaveThem() {
        BusinessTransaction running = activation(false);
        workflowEngine.run();
        Workflow workflow = workflowOf(running);
        // running has been through one engine run, fresh has not: getRunningWorkflows must list
        // only the first and getWorkflows with NEW only the second.
        Workflow fresh = workflowOf(activation(false));
        Workflow.State[] onlyNew = {Workflow.State.NEW};
        assertTrue(workflowService.getRunningWorkflows().contains(workflow));
        assertFalse(workflowService.getRunningWorkflows().contains(fresh));
        assertTrue(workflowService.getWorkflows(onlyNew).contains(fresh));
        assertFalse(workflowService.getWorkflows(onlyNew).contains(workflow));
        assertEquals(workflow, workflowService.locate(workflow.getId()));
        workflow.setMemo("checked");
        // save hands back the same instance, and the memo is read back through a new locate.
        assertSame(workflow, workflowService.save(workflow));
        assertEquals("checked", workflowService.locate(workflow.getId()).getMemo());

        Workflow created = new Workflow();
        created.setState(Workflow.State.COMPLETED);
        // Activities for buckets 2 and 0 are added out of order; getMaxBucketOrder still returns
        // 2, and 0 for a workflow without activities.
        created.addWorkflowActivity(new WorkflowActivity(2, PAYMENT, created, "Later", "later"));
        created.addWorkflowActivity(new WorkflowActivity(0, PAYMENT, created, "First", "first"));
        Long id = workflowService.createWorkflow(created).getId();
        assertEquals(Long.valueOf(2), workflowService.getMaxBucketOrder(workflowService.locate(id)));
        assertEquals(Long.valueOf(0), workflowService.getMaxBucketOrder(new Workflow()));
    }
}
