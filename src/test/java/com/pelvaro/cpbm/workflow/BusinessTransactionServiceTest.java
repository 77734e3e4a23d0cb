/*
 * Tests BusinessTransactionService directly on saved transactions: trigger, complete, save and
 * update, lookup and paging, terminate and the details model, plus one DAO query. Before each test
 * a listener on the Spring context gathers every PortalEvent into events; after it, the listener
 * is removed through the ApplicationEventMulticaster. payloads() renders the payloads of one type
 * as a list string so tests can compare against expected toString text. Helpers store a
 * transaction in a chosen state, complete it, and read states back by reloading, so the assertions
 * check stored rows rather than in-memory objects.
 */
package com.pelvaro.cpbm.workflow;

import static com.pelvaro.cpbm.core.workflow.model.BusinessTransaction.State.*;
import static com.vmops.model.PaymentMode.*;
import static org.junit.Assert.*;

import com.pelvaro.cpbm.core.workflow.event.TriggerTransaction;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.CloudServiceActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.pelvaro.cpbm.workflow.model.Workflow;
import com.pelvaro.cpbm.workflow.persistence.TenantStateChangeTransactionDAO;
import com.vmops.event.PortalEvent;
import com.vmops.event.ProvisionResourceFailedEvent;
import com.vmops.event.TenantActivation;
import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.ProductBundle;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.RateCardCharge;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.service.ChannelService;
import com.vmops.service.TenantService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;

public class BusinessTransactionServiceTest extends WorkflowTestSupport {

    /**
     * Taken from the WorkflowTestSupport field, so the tests use the service bean of the shared
     * context.
     */
    private final BusinessTransactionService service = businessTransactionService;
    private final List<PortalEvent> events = new ArrayList<PortalEvent>();
    /**
     * Kept as one stored method reference so unlisten removes this same object; a new events::add
     * there would be a different listener.
     */
    private final ApplicationListener<PortalEvent> listener = events::add;

    @Before
    public void listen() {
        context.addApplicationListener(listener);
    }

    @After
    public void unlisten() {
        // Without removal, the listener of each finished test would keep receiving events from
        // later tests.
        context.getBean(ApplicationEventMulticaster.class).removeApplicationListener(listener);
    }

    /**
     * Keeps payloads of the given type in arrival order and renders them with List.toString, e.g.
     * "[TriggerTransaction [businessTransactionId=5]]".
     */
    private String payloads(Class<?> type) {
        return events.stream().map(PortalEvent::getPayload).filter(type::isInstance).collect(Collectors.toList())
                .toString();
    }

    private static TenantStateChangeTransaction activation(Tenant tenant) {
        return new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE);
    }

    /**
     * The state is set before saving, so the stored row starts in that state.
     */
    private BusinessTransaction saved(BusinessTransaction transaction, BusinessTransaction.State state) {
        transaction.setState(state);
        return service.save(transaction);
    }

    /**
     * Completes the saved copy, then reads the state from a reload instead of relying on the
     * in-memory object.
     */
    private BusinessTransaction.State completed(BusinessTransaction transaction) {
        BusinessTransaction saved = service.save(transaction);
        service.complete(saved);
        return stateOf(saved);
    }

    private static BusinessTransaction.State stateOf(BusinessTransaction transaction) {
        return reload(transaction).getState();
    }

    private static List<Long> ids(List<BusinessTransaction> transactions) {
        return transactions.stream().map(BusinessTransaction::getId).collect(Collectors.toList());
    }

    private static List<Long> ids(BusinessTransaction... transactions) {
        return ids(Arrays.asList(transactions));
    }

    /**
     * Each call persists a new instance with the same names; the enabled flag is what the
     * provisioning tests vary.
     */
    private static ServiceInstance instance(boolean enabled) {
        return persist(new ServiceInstance("cloud", "Cloud", "CLOUD", "Compute", enabled));
    }

    private static Subscription subscription(Tenant tenant, boolean enabled, String resourceType) {
        return persist(new Subscription(tenant, tenant.getOwner(), instance(enabled), new ProductBundle("B"),
                resourceType));
    }

    private static Subscription.State stateOf(Subscription subscription) {
        return load(Subscription.class, subscription.getId()).getState();
    }

    @Test
    public void triggerTerminatesFailedLookAlikes() {
        Tenant tenant = newTenant(INVOICE);
        BusinessTransaction error = triggerAndStart(activation(tenant));
        update(BusinessTransaction.class, error.getId(), transaction -> transaction.setState(ERROR));
        BusinessTransaction failure = saved(activation(tenant), FAILURE);
        BusinessTransaction success = saved(activation(tenant), SUCCESS);
        BusinessTransaction otherPair = saved(
                new TenantStateChangeTransaction(tenant, Tenant.State.ACTIVE, Tenant.State.ACTIVE), ERROR);
        BusinessTransaction otherTenant = saved(activation(newTenant(INVOICE)), ERROR);
        // Cleared so only the events published by trigger itself are checked.
        events.clear();

        BusinessTransaction triggered = service.trigger(activation(tenant));

        // The triggered transaction is stored as NEW and announced by exactly one
        // TriggerTransaction event carrying its id.
        assertEquals(NEW, stateOf(triggered));
        assertEquals("[TriggerTransaction [businessTransactionId=" + triggered.getId() + "]]",
                payloads(TriggerTransaction.class));
        // The terminated transaction's memo records the move from ERROR to TERMINATED, and its
        // workflow is terminated too.
        String memo = reload(error).getMemo();
        assertTrue(memo, memo.contains("from ERROR to TERMINATED"));
        assertEquals(Workflow.State.TERMINATED, workflowOf(error).getState());
        assertEquals(TERMINATED, stateOf(error));
        assertEquals(TERMINATED, stateOf(failure));
        assertEquals(SUCCESS, stateOf(success));
        assertEquals(ERROR, stateOf(otherPair));
        assertEquals(ERROR, stateOf(otherTenant));
    }

    @Test
    public void completeTenantStateChangeAndOtherTypes() {
        Tenant tenant = newTenant(INVOICE);
        assertEquals(SUCCESS, completed(activation(tenant)));
        assertEquals("[TenantActivation [accountId=" + tenant.getAccountId() + "]]", payloads(TenantActivation.class));
        assertEquals(SUCCESS, completed(new PaymentInfoChangeTransaction(tenant)));
    }

    @Test
    public void completeAccountTypeConversion() {
        Tenant tenant = newTenant(INVOICE);
        AccountType gold = persist(new AccountType("Gold", false, CREDIT_CARD, INVOICE));
        assertEquals(SUCCESS, completed(new TenantAccountTypeConversionTransaction(tenant, gold, "card 42")));
        Tenant converted = load(Tenant.class, tenant.getId());
        assertEquals(gold.getId(), converted.getAccountType().getId());
        assertEquals("card 42", converted.getTenantExtraInformation().getPaymentInfo());
        assertEquals(CREDIT_CARD, converted.getTenantExtraInformation().getPaymentMode());
    }

    @Test
    public void accountTypeWithoutPaymentModeIsAnError() {
        AccountType empty = persist(new AccountType("Empty", false));
        BusinessTransaction transaction = new TenantAccountTypeConversionTransaction(newTenant(INVOICE), empty, null);
        assertEquals(ERROR, completed(transaction));
        String memo = reload(transaction).getMemo();
        assertTrue(memo, String.valueOf(memo).startsWith("Error while completing the business transaction:"));
    }

    @Test
    public void completeCloudServiceActivation() {
        Tenant tenant = newTenant(INVOICE);
        assertEquals(SUCCESS,
                completed(new CloudServiceActivationTransaction(tenant, instance(true), "{\"z\":1}", true)));
        assertEquals("{z=1}", context.getBean(TenantService.class).getTenantHandle(tenant.getUuid(), "cloud"));
        assertEquals(ERROR, completed(new CloudServiceActivationTransaction(tenant, instance(true), "{z", true)));
    }

    @Test
    public void completeSubscriptionActivation() {
        Subscription subscription = subscription(newTenant(INVOICE), true, "VM");
        assertEquals(SUCCESS, completed(new SubscriptionActivationTransaction(subscription, false)));
        assertEquals(Subscription.State.ACTIVE, stateOf(subscription));
    }

    @Test
    public void subscriptionActivationRules() {
        Tenant tenant = newTenant(INVOICE);
        Subscription provisioned = subscription(tenant, true, "VM");
        Subscription untyped = subscription(tenant, true, null);
        update(Subscription.class, untyped.getId(), stored -> stored.setDerivedFrom(provisioned));
        Subscription canceled = subscription(tenant, true, null);
        update(Subscription.class, canceled.getId(), stored -> stored.setState(Subscription.State.CANCELED));
        assertEquals(SUCCESS, completed(new SubscriptionActivationTransaction(provisioned, true)));
        assertEquals(SUCCESS, completed(new SubscriptionActivationTransaction(untyped, true)));
        assertEquals(TERMINATED, completed(new SubscriptionActivationTransaction(canceled, false)));
        assertEquals(Subscription.State.NEW, stateOf(provisioned));
        assertEquals(Subscription.State.ACTIVE, stateOf(untyped));
    }

    @Test
    public void failedProvisioningIsAnError() {
        Subscription subscription = subscription(newTenant(INVOICE), false, "VM");
        assertEquals(ERROR, completed(new SubscriptionActivationTransaction(subscription, true)));
        assertEquals("[ProvisionResourceFailedEvent [subscriptionId=" + subscription.getId() + ", update=false]]",
                payloads(ProvisionResourceFailedEvent.class));
        inTransaction(session -> {
            Subscription stored = session.get(Subscription.class, subscription.getId());
            assertEquals(Subscription.State.NEW, stored.getState());
            assertEquals(SubscriptionHandle.State.ERROR, stored.getHandles().get(0).getState());
            return null;
        });
    }

    @Test
    public void lookUpAndList() throws Exception {
        Tenant tenant = newTenant(INVOICE);
        String uuid = UUID.randomUUID().toString();
        BusinessTransaction a = activation(tenant);
        a.setWorkflowId(uuid);
        a = service.save(a);
        BusinessTransaction b = saved(new PaymentInfoChangeTransaction(tenant), SUCCESS);
        BusinessTransaction c = saved(new PaymentInfoChangeTransaction(tenant), ERROR);
        a.setMemo("m");
        service.update(a);

        assertEquals("m", ((TenantStateChangeTransaction) service.locate(a.getId())).getMemo());
        assertEquals(a.getId(), service.getBusinessTransaction(uuid).getId());
        assertEquals(ids(c, b), ids(service.getAllBusinessTransactions(tenant, 1, 2)));
        assertEquals(ids(a), ids(service.getAllBusinessTransactions(tenant, 2, 2)));
        assertEquals(ids(c), ids(service.getBusinessTransactions(tenant, new BusinessTransaction.State[] { ERROR },
                BusinessTransaction.Scope.TENANT, 0, 0)));
        BusinessTransaction.Type type = BusinessTransaction.Type.paymentInfoChange;
        assertEquals(ids(b), ids(service.getBusinessTransactions(tenant.getId(), type, null, 2, 1)));
        assertEquals(ids(c, b), ids(service.getBusinessTransactions(tenant, tenant.getId(), type, null, 1, 5)));
        try {
            // An unknown id raises NoSuchBusinessTransactionException rather than returning null.
            service.locate(-1L);
            fail();
        } catch (NoSuchBusinessTransactionException expected) {
        }

        Subscription subscription = subscription(newTenant(INVOICE), true, null);
        for (String suffix : new String[] { "-1", "-2" }) {
            BusinessTransaction transaction = new SubscriptionActivationTransaction(subscription, false);
            transaction.setWorkflowId(uuid + suffix);
            service.save(transaction);
        }
        assertEquals(uuid + "-2", service.getWorkflowUuid(subscription));
    }

    @Test
    public void terminateOpenTransactions() {
        Tenant tenant = newTenant(INVOICE);
        BusinessTransaction started = triggerAndStart(activation(tenant));
        Task task = persist(new Task("A", tenant, tenant.getOwner(), started, Task.State.PENDING, null, null));
        BusinessTransaction running = saved(new PaymentInfoChangeTransaction(tenant), RUNNING);
        BusinessTransaction done = saved(new PaymentInfoChangeTransaction(tenant), SUCCESS);
        Tenant other = newTenant(INVOICE);
        Subscription subscription = subscription(other, true, null);
        BusinessTransaction open = saved(new SubscriptionActivationTransaction(subscription, false), RUNNING);
        BusinessTransaction otherOpen = saved(
                new SubscriptionActivationTransaction(subscription(other, true, null), false), NEW);

        service.terminate(tenant);
        service.terminate(subscription);

        assertEquals(TERMINATED, stateOf(started));
        assertEquals(TERMINATED, stateOf(running));
        assertEquals(SUCCESS, stateOf(done));
        assertEquals(TERMINATED, stateOf(open));
        assertEquals(NEW, stateOf(otherOpen));
        assertEquals(Task.State.TERMINATED, load(Task.class, task.getId()).getState());
        assertEquals(Workflow.State.TERMINATED, workflowOf(started).getState());
    }

    @Test
    public void chargesForSubscriptionDetails() {
        Tenant tenant = newTenant(INVOICE);
        tenant.setSourceChannel(new Channel("C" + tenant.getId(), "en_US"));
        ProductBundleRevision revision = new ProductBundleRevision();
        List<RateCardCharge> charges = revision.getRateCardCharges();
        charges.add(new RateCardCharge(BigDecimal.TEN, false, null, null));
        charges.add(new RateCardCharge(BigDecimal.valueOf(5), true, "MONTHLY", "Monthly"));
        charges.add(new RateCardCharge(BigDecimal.valueOf(7), true, "MONTHLY", "Monthly"));
        context.getBean(ChannelService.class).getCurrentChannelRevisionForTenant(tenant).getProductBundleRevisionsMap()
                .put(new ProductBundle("B"), revision);
        Subscription subscription = new Subscription(tenant, null, null, new ProductBundle("B"), null);

        Map<String, Object> model = service
                .getModelAttributesForDetails(new SubscriptionActivationTransaction(subscription, false));

        assertEquals(BigDecimal.TEN, model.get("onetime"));
        assertEquals(BigDecimal.valueOf(12), model.get("recurring"));
        assertEquals("MONTHLY", model.get("recurring_charge_type"));
        assertEquals("Monthly", model.get("recurring_charge_display_name"));
        assertSame(subscription, model.get("subscription"));
    }

    @Test
    public void workflowIdOfTenantStateChange() {
        Tenant tenant = newTenant(INVOICE);
        for (Tenant.State initial : Tenant.State.values()) {
            BusinessTransaction transaction = new TenantStateChangeTransaction(tenant, initial, Tenant.State.ACTIVE);
            transaction.setWorkflowId(initial + "-" + tenant.getId());
            service.save(transaction);
        }
        TenantStateChangeTransactionDAO dao = context.getBean(TenantStateChangeTransactionDAO.class);
        // The DAO call runs inside inTransaction, which supplies the session it needs.
        assertEquals("NEW-" + tenant.getId(), inTransaction(session -> dao.getWorkflowId(activation(tenant))));
    }
}
