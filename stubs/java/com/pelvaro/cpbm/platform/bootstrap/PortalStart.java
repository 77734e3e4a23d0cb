// Stand-in for the portal host's start (host side): boots host-context.xml, signs in the scheduler's system user,
// initializes the workflow bundle, triggers a tenant activation, and runs the workflow engine as the portal's
// scheduler does, doing what the tenant owner and the operators would where the workflow waits.
package com.pelvaro.cpbm.platform.bootstrap;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.engine.WorkflowEngine;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.pelvaro.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.pelvaro.cpbm.workflow.service.WorkflowService;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.AccountType;
import com.vmops.model.DepositRecord;
import com.vmops.model.PaymentMode;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class PortalStart {

    private final SessionFactory sessionFactory;
    private final TransactionTemplate transactionTemplate;

    public PortalStart(ClassPathXmlApplicationContext context) {
        this.sessionFactory = context.getBean(SessionFactory.class);
        this.transactionTemplate = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    public static void main(String[] args) throws Exception {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("host-context.xml")) {
            signInSystemUser();
            context.getBean("workflowInitializerService", CustomizationInitializerService.class).initialize();
            new PortalStart(context).activateTenant(context);
        }
    }

    /** The portal's scheduler runs as a system user. */
    public static void signInSystemUser() {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("system", null,
                AuthorityUtils.createAuthorityList("ROLE_USER")));
    }

    private void activateTenant(ClassPathXmlApplicationContext context) throws Exception {
        BusinessTransactionService businessTransactionService = context.getBean(BusinessTransactionService.class);
        WorkflowService workflowService = context.getBean(WorkflowService.class);
        WorkflowEngine workflowEngine = context.getBean(WorkflowEngine.class);

        Tenant tenant = transactionTemplate.execute(status -> {
            Session session = sessionFactory.getCurrentSession();
            session.save(new ServiceInstance("oss-instance", "OSS", "OSS", "Provisioning", true));
            session.save(new ServiceInstance("payment-gateway-instance", "Gateway", "PAYMENT_GATEWAY", "Payments", true));
            User owner = new User("owner@acme.example");
            session.save(owner);
            AccountType accountType = new AccountType("Corporate", false, PaymentMode.INVOICE);
            session.save(accountType);
            Tenant newTenant = new Tenant("ACME-1", "Acme Ltd", owner, accountType);
            newTenant.getTenantExtraInformation().setPaymentMode(PaymentMode.INVOICE);
            session.save(newTenant);
            return newTenant;
        });

        BusinessTransaction transaction = businessTransactionService
                .trigger(new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE));
        // what the portal does on the TriggerTransaction event
        String workflowUuid = context.getBean(WorkflowOrchestrator.class).start(transaction).getWorkflowId();

        for (int run = 1; run <= 20; run++) {
            workflowEngine.run();
            Workflow workflow = workflowService.locate(workflowUuid);
            StringBuilder line = new StringBuilder("Run " + run + ": workflow " + workflow.getWorkflowName() + " "
                    + workflow.getState() + ", bucket " + workflow.getCurrentBucket());
            for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
                line.append(" | ").append(activity.getName()).append(": ").append(activity.getStatus());
            }
            System.out.println(line);
            if (workflow.getState() != Workflow.State.RUNNING && workflow.getState() != Workflow.State.NEW) {
                break;
            }
            actAsPerson(workflow, tenant);
        }
        System.out.println("Business transaction: " + businessTransactionService.locate(transaction.getId()));
    }

    /** What the tenant owner and the operators do where the current bucket waits on them. */
    private void actAsPerson(Workflow workflow, Tenant tenant) {
        transactionTemplate.executeWithoutResult(status -> {
            Session session = sessionFactory.getCurrentSession();
            for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
                if (activity.getBucket().getOrder().longValue() != workflow.getCurrentBucket()
                        || activity.getStatus() == Activity.Status.SUCCESS) {
                    continue;
                }
                Task task = activity.getActivityRecord().getTask() == null ? null
                        : session.get(Task.class, activity.getActivityRecord().getTask().getId());
                switch (activity.getActivityId()) {
                case "verifyMasterUserEmailActivity":
                    System.out.println("  The owner verifies the email address");
                    session.get(User.class, tenant.getOwner().getId()).setEmailVerified(true);
                    break;
                case "collectPaymentInfoActivity":
                    System.out.println("  The owner completes the " + task.getType() + " task with payment info");
                    session.get(Tenant.class, tenant.getId()).getTenantExtraInformation().setPaymentInfo("PO 4711");
                    task.setState(Task.State.SUCCESS);
                    break;
                case "verifyDepositActivity":
                    System.out.println("  Finance records the deposit");
                    session.save(new DepositRecord(session.get(Tenant.class, tenant.getId()), new BigDecimal("500")));
                    break;
                case "internalApprovalActivity":
                    System.out.println("  An operator approves the " + task.getType() + " task");
                    task.setState(Task.State.SUCCESS);
                    break;
                default:
                }
            }
        });
    }
}
