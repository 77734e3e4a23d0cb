/*
 * Shared fixture for the workflow tests: one Spring context per JVM, kept in static fields with
 * its beans looked up once, plus helpers that each do their work in a separate transaction through
 * TransactionTemplate and the session factory's current session. Subclasses create data with
 * newTenant, persist, update and setTaskState, and read it back with load, reload, workflowOf and
 * activity. Because each helper commits on its own and loads into a new session, changes made
 * through update or setTaskState do not show in objects a test already holds.
 */
package com.pelvaro.cpbm.workflow;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.platform.bootstrap.PortalStart;
import com.pelvaro.cpbm.workflow.engine.WorkflowEngine;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.model.WorkflowActivity;
import com.pelvaro.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.pelvaro.cpbm.workflow.service.WorkflowService;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.AccountType;
import com.vmops.model.PaymentMode;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Boots host-context.xml once for all tests, as the start does, signs in the scheduler's system user and loads the
 * workflow definitions; offers the data a test needs.
 */
public abstract class WorkflowTestSupport {

    /**
     * Numbers each newTenant call so owner emails, account type names and tenant codes differ
     * across tests; being atomic keeps the numbers distinct even when called from several threads.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    protected static ClassPathXmlApplicationContext context;
    protected static SessionFactory sessionFactory;
    protected static TransactionTemplate transactionTemplate;
    protected static WorkflowEngine workflowEngine;
    protected static WorkflowService workflowService;
    protected static WorkflowOrchestrator workflowOrchestrator;
    protected static BusinessTransactionService businessTransactionService;
    protected static ServiceInstance ossInstance;

    @BeforeClass
    public static void bootHost() {
        // @BeforeClass runs once for each test class; the null check boots the context only once
        // per JVM, so the definitions are loaded and the two service instances are stored only
        // once.
        if (context != null) {
            return;
        }
        context = new ClassPathXmlApplicationContext("host-context.xml");
        sessionFactory = context.getBean(SessionFactory.class);
        transactionTemplate = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
        workflowEngine = context.getBean(WorkflowEngine.class);
        workflowService = context.getBean(WorkflowService.class);
        workflowOrchestrator = context.getBean(WorkflowOrchestrator.class);
        businessTransactionService = context.getBean(BusinessTransactionService.class);
        context.getBean("workflowInitializerService", CustomizationInitializerService.class).initialize();
        ossInstance = persist(new ServiceInstance("oss-instance", "OSS", "OSS", "Provisioning", true));
        // Stored without keeping a reference; only ossInstance is kept for tests.
        persist(new ServiceInstance("payment-gateway-instance", "Gateway", "PAYMENT_GATEWAY", "Payments", true));
    }

    @Before
    public void signIn() {
        // Runs before every test, replacing any authentication a previous test left behind, such
        // as one set by signInAs.
        PortalStart.signInSystemUser();
    }

    protected static <T> T inTransaction(Function<Session, T> work) {
        // getCurrentSession inside execute yields the session bound to that transaction; the
        // result is returned after commit, and a runtime exception from the work rolls the
        // transaction back.
        return transactionTemplate.execute(status -> work.apply(sessionFactory.getCurrentSession()));
    }

    protected static <T> T persist(T entity) {
        return inTransaction(session -> {
            // save assigns the id on the given instance, which is the one returned.
            session.save(entity);
            return entity;
        });
    }

    /** Loads an entity with its lazy parts, as it stands in the database now. */
    protected static <T> T load(Class<T> type, Serializable id) {
        return inTransaction(session -> {
            T entity = session.get(type, id);
            // Initialized inside the transaction, so lazy parts are loaded before the session ends
            // and can be read afterwards.
            Hibernate.initialize(entity);
            return entity;
        });
    }

    protected static Tenant newTenant(PaymentMode paymentMode) {
        int n = counter.incrementAndGet();
        return inTransaction(session -> {
            User owner = new User("owner" + n + "@tenant.example");
            session.save(owner);
            // Owner, account type and tenant are saved in one transaction; the payment mode is set
            // on the extra information before the tenant is saved.
            AccountType accountType = new AccountType("Type" + n, false, PaymentMode.INVOICE, PaymentMode.CREDIT_CARD);
            session.save(accountType);
            Tenant tenant = new Tenant("T-" + n, "Tenant " + n, owner, accountType);
            tenant.getTenantExtraInformation().setPaymentMode(paymentMode);
            session.save(tenant);
            return tenant;
        });
    }

    /** Triggers the transaction and hands it to the orchestrator, as the portal does on TriggerTransaction. */
    protected static BusinessTransaction triggerAndStart(BusinessTransaction transaction) {
        BusinessTransaction triggered = businessTransactionService.trigger(transaction);
        BusinessTransaction started = workflowOrchestrator.start(triggered);
        // When start returns null, the triggered transaction is reloaded instead, so callers
        // always get a transaction as stored.
        return started != null ? started : reload(triggered);
    }

    protected static BusinessTransaction reload(BusinessTransaction transaction) {
        return load(BusinessTransaction.class, transaction.getId());
    }

    protected static Workflow workflowOf(BusinessTransaction transaction) {
        return workflowService.locate(transaction.getWorkflowId());
    }

    protected static WorkflowActivity activity(Workflow workflow, String activityId) {
        // Returns the first matching activity in list order that is not nullified, so after a
        // reset the renewed copy is found rather than the old one; a missing id fails the test
        // with the workflow in the message.
        for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
            if (activity.getActivityId().equals(activityId) && !activity.isNullified()) {
                return activity;
            }
        }
        throw new AssertionError("no activity " + activityId + " in " + workflow);
    }

    protected static Task.State setTaskState(WorkflowActivity activity, Task.State state) {
        return inTransaction(session -> {
            // Loads the task by the id on the activity's record in a new session; the activity
            // must already carry a task, and the new state is written at commit without an
            // explicit save.
            Task task = session.get(Task.class, activity.getActivityRecord().getTask().getId());
            task.setState(state);
            return state;
        });
    }

    protected static <T> T update(Class<T> type, Serializable id, java.util.function.Consumer<T> change) {
        return inTransaction(session -> {
            // The entity is changed while the session is open, so the change is written at commit
            // without an explicit save.
            T entity = session.get(type, id);
            change.accept(entity);
            return entity;
        });
    }
}
