/*
 * Manages business transactions from trigger to completion or termination. trigger terminates
 * earlier failed transactions of the same concrete class, saves the new one and publishes a
 * PortalEvent carrying a TriggerTransaction with its id. complete reloads the transaction and
 * dispatches on its concrete type to a private handler that performs the side effect and returns
 * SUCCESS or ERROR. markTransactionAsComplete then reloads again, may run subscription activation,
 * and writes the final state and end date. The two terminate methods stop NEW and RUNNING
 * transactions of a tenant or subscription, and the rest are DAO lookups plus a charge summary for
 * detail views.
 */
package com.pelvaro.cpbm.workflow.service.impl;

import com.pelvaro.cpbm.core.workflow.event.TriggerTransaction;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.CloudServiceActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.workflow.persistence.BusinessTransactionDAO;
import com.pelvaro.cpbm.workflow.service.WorkflowService;
import com.vmops.event.AccountConverted;
import com.vmops.event.PortalEvent;
import com.vmops.event.ProvisionResourceFailedEvent;
import com.vmops.event.TenantActivation;
import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ChannelRevision;
import com.vmops.model.ProductBundleRevision;
import com.vmops.model.RateCardCharge;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.service.ChannelService;
import com.vmops.service.CloudExceptionService;
import com.vmops.service.DateTimeService;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.service.exceptions.ProvisionResourceFailedException;
import com.vmops.utils.JSONUtils;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("businessTransactionService")
public class BusinessTransactionServiceImpl implements BusinessTransactionService {

    private static Logger logger = Logger.getLogger(BusinessTransactionServiceImpl.class);

    @Autowired
    private BusinessTransactionDAO businessTransactionDAO;

    /**
     * Publishes every PortalEvent this service raises: the trigger event, tenant activation,
     * account conversion and provisioning failures.
     */
    @Autowired
    private ApplicationContext context;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private CloudExceptionService cloudExceptionService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private WorkflowService workflowService;

    @Autowired
    private ActorService actorService;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private ChannelService channelService;

    /**
     * Keys of the map built by getModelAttributesForDetails; callers read the values back under
     * these names.
     */
    public static final String SUBSCRIPTION = "subscription";
    public static final String ONETIME_CHARGES = "onetime";
    public static final String RECURRING_CHARGES = "recurring";
    public static final String RECURRING_CHARGES_TYPE = "recurring_charge_type";
    public static final String RECURRING_CHARGE_DISPLAY_NAME = "recurring_charge_display_name";

    @Transactional
    public BusinessTransaction locate(Long businessTransactionId) throws NoSuchBusinessTransactionException {
        // The DAO reports a missing id with Spring's unchecked DataRetrievalFailureException,
        // which is turned into the service's checked exception with the id in the message and the
        // original as cause.
        try {
            return this.businessTransactionDAO.find(businessTransactionId);
        } catch (DataRetrievalFailureException e) {
            throw new NoSuchBusinessTransactionException("BusinessTransaction with id " + businessTransactionId
                    + " doesnot exist.", e);
        }
    }

    @Override
    @Transactional
    public BusinessTransaction save(BusinessTransaction businessTransaction) {
        return businessTransactionDAO.save(businessTransaction);
    }

    @Transactional
    public BusinessTransaction trigger(BusinessTransaction businessTransaction) {
        // Runs before the save, and its reflective lookup failures are only logged, so triggering
        // goes ahead even when earlier failed transactions could not be found or terminated.
        terminateFailedTransactions(businessTransaction);
        businessTransaction = save(businessTransaction);
        // The event holds only the id, which exists only after the save above, so listeners must
        // load the transaction themselves.
        TriggerTransaction triggerTransaction = new TriggerTransaction(businessTransaction.getId());
        this.context.publishEvent(new PortalEvent(businessTransaction, null,  triggerTransaction));
        return businessTransaction;
    }

    @Override
    @Transactional
    public void update(BusinessTransaction businessTransaction) {
        businessTransactionDAO.merge(businessTransaction);
    }

    @Override
    @Transactional
    public void complete(final BusinessTransaction businessTransaction) {
        // Refresh discards any unsaved in-memory changes and reloads the row, so handlers see the
        // stored state rather than what the caller holds.
        businessTransactionDAO.refresh(businessTransaction);
        logger.info("#Entered here to complete the transaction : " + businessTransaction.getId() + " of workflow : " + businessTransaction.getWorkflowId());
        // Default for types with no handler: any other BusinessTransaction subclass is simply
        // marked complete with SUCCESS.
        BusinessTransaction.State state = BusinessTransaction.State.SUCCESS;
        if (businessTransaction instanceof SubscriptionActivationTransaction) {
            state = complete((SubscriptionActivationTransaction) businessTransaction);
        } else if (businessTransaction instanceof TenantAccountTypeConversionTransaction){
            state = complete((TenantAccountTypeConversionTransaction) businessTransaction);
        } else if (businessTransaction instanceof TenantStateChangeTransaction) {
            state = complete((TenantStateChangeTransaction)businessTransaction);
        } else if(businessTransaction instanceof CloudServiceActivationTransaction){
        		state = complete((CloudServiceActivationTransaction) businessTransaction);
        }
        // A handler that failed has set a memo on the entity; markTransactionAsComplete keeps it
        // across its own reload.
        markTransactionAsComplete(businessTransaction, state);
        logger.info("#Exiting after completion of the transaction : " + businessTransaction.getId() + " of workflow : " + businessTransaction.getWorkflowId() +
		" with the state : " +state);
    }

    private BusinessTransaction.State complete(TenantStateChangeTransaction transaction) {
        Tenant tenant = transaction.getTenant();
        try {
            // The event carries the tenant's account id and the current actor; any exception
            // thrown while getting the actor or publishing is caught below and turned into ERROR.
            this.context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new TenantActivation(tenant
                    .getAccountId())));

            return BusinessTransaction.State.SUCCESS;

        } catch (Exception e) {
            logger.error(
                    "Error while completing tenant state change transaction for tenant:" + tenant.getAccountId(), e);
            // The memo is only set in memory here and gets saved by markTransactionAsComplete.
            transaction.setMemo("Error while completing the business transaction:" + e.getMessage());
            return BusinessTransaction.State.ERROR;
        }
    }

    private BusinessTransaction.State complete(TenantAccountTypeConversionTransaction transaction) {
        try {
            // Order matters: the pre-conversion hook runs first, so if it throws, no event is
            // published and the tenant is left unchanged.
            this.tenantService.preAccountTypeConversion(transaction.getTenant(), transaction.getAccountType());

            this.context.publishEvent(new PortalEvent(transaction.getTenant(), actorService.getActor(),
                    new AccountConverted(transaction.getTenant().getUuid(), transaction.getAccountType().getName())));

            // The tenant fields are changed only after the event is published; if a later step
            // throws, the changes already made stay on the tenant object even though ERROR is
            // returned.
            Tenant tenant = transaction.getTenant();
            tenant.setAccountType(transaction.getAccountType());
            tenant.getTenantExtraInformation().setPaymentInfo(transaction.getPaymentInfo());
            tenant.getTenantExtraInformation().setPaymentInfoEffectiveChangeDate(dateTimeService.getCurrentDate());
            // The first supported payment mode becomes the tenant's mode; an empty list throws
            // inside the try and so yields ERROR.
            tenant.getTenantExtraInformation().setPaymentMode(transaction.getAccountType().getSupportedPaymentModes().get(0));
            // if trial conversion then reset statement
            if (transaction.getAccountTypeInitial().isTrial()) {
                billingAdminService.resetStatement(tenant);
            }
            return BusinessTransaction.State.SUCCESS;
        } catch (Exception e) {
            logger.error(
                    "received exception while calling TenantService.preaccountTypeConversion for tenant with accountId: "
                            + transaction.getTenant().getAccountId() + " and for accountType id: "
                            + transaction.getAccountType().getId() + " accountType name:"
                            + transaction.getAccountType().getName(), e);
            transaction.setMemo("Error while completing the business transaction:" + e.getMessage());
            return BusinessTransaction.State.ERROR;
        }
    }

    private BusinessTransaction.State complete(CloudServiceActivationTransaction transaction) {
        // This log line reads the tenant and service instance outside the try, so a null there
        // escapes as an exception rather than becoming ERROR.
        logger.debug("Entering complete(CloudServiceActivationTransaction transaction) for tenant:"
                + transaction.getTenant().getAccountId() + " and Service instance:"
                + transaction.getServiceInstance().getName());
        Tenant tenant = transaction.getTenant();
        try {
            // The stored instance property is a JSON string parsed into a map through an unchecked
            // cast; a parse failure is caught below as ERROR.
            Map<String, String> instanceProperty = (Map<String, String>) JSONUtils.fromJSONString(transaction.getInstanceProperty(), Map.class);
            // Enables the service by the instance UUID, passing the parsed properties and whether
            // all users of the tenant get it.
            this.tenantService.enableService(tenant, transaction.getServiceInstance().getUuid(), instanceProperty,
                    transaction.isEnableAllUsers());
            return BusinessTransaction.State.SUCCESS;
        } catch (Exception ex) {
            logger.error("CloudService activation failed for tenant:" + transaction.getTenant()
                    + " and Service instance:" + transaction.getServiceInstance().getName(), ex);
            transaction.setMemo("Error while completing the business transaction:" + ex.getMessage());
            return BusinessTransaction.State.ERROR;
        }
    }

    private void markTransactionAsComplete(BusinessTransaction businessTransaction,
            BusinessTransaction.State state) {
        // Reloads again before the final state and end date are written. ERROR results skip the
        // subscription activation step entirely. The memo a failed handler set is not saved yet,
        // so it is kept across the reload.
        String memo = businessTransaction.getMemo();
        businessTransactionDAO.refresh(businessTransaction);
        businessTransaction.setMemo(memo);
        if (BusinessTransaction.State.SUCCESS == state) {
            businessTransaction.complete();
            if (businessTransaction instanceof SubscriptionActivationTransaction) {
                SubscriptionActivationTransaction subscriptionActivationTransaction = (SubscriptionActivationTransaction) businessTransaction;
                Subscription subscription = subscriptionActivationTransaction.getSubscription();
                // Java binds && tighter than ||, so activation runs when the subscription has no
                // resource type, or when it is neither provisioned nor derived. For example, a
                // resource type with provisioned=false and derivedFrom=null activates, while
                // provisioned=true or a non-null derivedFrom skips it.
                if (subscription.getResourceType() == null || (!subscriptionActivationTransaction.isProvisioned()) && subscription.getDerivedFrom() == null) {
                    this.subscriptionService.handleSubscriptionActivation(subscription);
                }
                // Checked after activation: a subscription that ended up CANCELED turns a
                // successful result into TERMINATED.
                if (subscription.getState().equals(Subscription.State.CANCELED)) {
                    state = BusinessTransaction.State.TERMINATED;
                }
            }
        }
        // State and end date are written for every outcome, including ERROR and the TERMINATED
        // override.
        businessTransaction.setState(state);
        businessTransaction.setEndDate(dateTimeService.getCurrentDate());
        businessTransactionDAO.save(businessTransaction);
    }

    /**
     * Provisioning runs when the provisioned flag is set and updating runs when the subscription
     * is derived from another; both can run in turn. The first failure records an error handle,
     * publishes a ProvisionResourceFailedEvent (flag false for provision, true for update) and
     * returns ERROR without trying the second step. No memo is set on these paths, and exceptions
     * other than ProvisionResourceFailedException are not caught here.
     */
    private BusinessTransaction.State complete(SubscriptionActivationTransaction businessTransaction) {
        Subscription subscription = businessTransaction.getSubscription();
        if (businessTransaction.isProvisioned()) {
            logger.debug("Provision resource is enabled so calling provision resource...");
            try {
                this.subscriptionService.provisionResource(subscription);
            } catch (ProvisionResourceFailedException e) {
                createErrorHandle(subscription, e);
                logger.warn("Got Exception while provisioning a resource : " + e.getCause() + ":"
                        + this.cloudExceptionService.getMostSpecificCause(e).getMessage());
                this.context.publishEvent(new PortalEvent(subscription, actorService.getActor(),
                        new ProvisionResourceFailedEvent(subscription.getId(), false)));
                return BusinessTransaction.State.ERROR;
            }
        } else {
            logger.debug("Provision resource is not enabled");
        }
        if (subscription.getDerivedFrom() != null) {
            logger.debug("Update resource is enabled so calling update resource...");
            try {
                this.subscriptionService.updateResource(subscription);
            } catch (ProvisionResourceFailedException e) {
                createErrorHandle(subscription, e);
                logger.warn("Got Exception while updating a resource", e);
                this.context.publishEvent(new PortalEvent(subscription, actorService.getActor(),
                        new ProvisionResourceFailedEvent(subscription.getId(), true)));
                return BusinessTransaction.State.ERROR;
            }

        }
        return BusinessTransaction.State.SUCCESS;
    }

    private void createErrorHandle(Subscription subscription, ProvisionResourceFailedException e) {
        // Builds an ERROR-state handle from the subscription's service instance UUID, its resource
        // type name, the current actor and the innermost cause message. It then attaches the
        // handle and persists it through updateSubscription. Requires the subscription to have
        // both a service instance and a resource type, or this throws.
        String errorMessage = this.cloudExceptionService.getMostSpecificCause(e).getMessage();
        SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, "",
                subscription.getServiceInstance().getUuid(), subscription.getResourceType().getResourceTypeName(),
                actorService.getActor(), SubscriptionHandle.State.ERROR, null, errorMessage, null);
        subscription.addHandle(subscriptionHandle);
        subscriptionService.updateSubscription(subscription);
    }

    @Override
    @Transactional
    public BusinessTransaction getBusinessTransaction(String workflowId) {
        return businessTransactionDAO.getBusinessTransaction(workflowId);
    }

    @Transactional
    public List<BusinessTransaction> getAllBusinessTransactions(Tenant tenant, Integer page, Integer perPage) {
        // The DAO result is copied into a fresh ArrayList, so the caller can change the list
        // without touching what the DAO returned; null page or perPage throws on unboxing.
        List<BusinessTransaction> list = new ArrayList<BusinessTransaction>();
        list.addAll(businessTransactionDAO.getBusinessTransactions(tenant, null, BusinessTransaction.Scope.TENANT,
                page.intValue(), perPage.intValue()));
        return list;
    }

    @Transactional
    public void terminate(Tenant tenant) {
        logger.debug("Terminating BusinessTransactions for the tenant : " + tenant.getAccountId());
        // Selects TENANT-scope transactions in NEW or RUNNING state, passing 0 for page number and
        // page size.
        List<BusinessTransaction> businessTransactionsToTerminate = businessTransactionDAO
                .getBusinessTransactions(tenant, new BusinessTransaction.State[] { BusinessTransaction.State.NEW,
                        BusinessTransaction.State.RUNNING }, BusinessTransaction.Scope.TENANT, 0, 0);
        if (businessTransactionsToTerminate != null && businessTransactionsToTerminate.size() > 0) {
            for (BusinessTransaction businessTransaction : businessTransactionsToTerminate) {
                // Per transaction, pending tasks are terminated first, then the workflow if one
                // was ever assigned. The state is saved as TERMINATED last.
                taskService.terminate(businessTransaction);
                if (businessTransaction.getWorkflowId() != null) {
                    workflowService.terminate(businessTransaction.getWorkflowId());
                }
                businessTransaction.setState(BusinessTransaction.State.TERMINATED);
                businessTransactionDAO.save(businessTransaction);
            }
        }
        logger.debug("Terminated BusinessTransactions for the tenant : " + tenant.getAccountId());
    }

    @Transactional
    public void terminate(Subscription subscription) {
        logger.debug("Terminating BusinessTransactions for the Subscription : " + subscription.getId());
        // Matches by discriminator, which is the subscription id, restricted to
        // subscriptionActivation transactions in NEW or RUNNING state.
        List<BusinessTransaction> businessTransactionsToTerminate = businessTransactionDAO
                .getBusinessTransactions(null, subscription.getId(), BusinessTransaction.Type.subscriptionActivation,
                        new BusinessTransaction.State[] { BusinessTransaction.State.NEW,
                                BusinessTransaction.State.RUNNING }, 0, 0);
        if (businessTransactionsToTerminate != null && businessTransactionsToTerminate.size() > 0) {
            for (BusinessTransaction businessTransaction : businessTransactionsToTerminate) {
                taskService.terminate(businessTransaction);
                if (businessTransaction.getWorkflowId() != null) {
                    workflowService.terminate(businessTransaction.getWorkflowId());
                }
                businessTransaction.setState(BusinessTransaction.State.TERMINATED);
                businessTransactionDAO.save(businessTransaction);
            }
        }
        logger.debug("Terminated BusinessTransactions for the tenant : " + subscription.getId());
    }

    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, Integer page, Integer perPage) {
        // Thin pass-through; null page or perPage throws a NullPointerException on unboxing.
        return businessTransactionDAO.getBusinessTransactions(tenant, states, scope, page.intValue(),
                perPage.intValue());
    }

    public String getWorkflowUuid(Subscription subscription) {
    	// Asks for page 1 with page size 1 and no state filter, then takes the workflow id of the
    	// single row returned. The result is null when no transaction exists or when that
    	// transaction never got a workflow id.
    	List<BusinessTransaction> businessTransaction = businessTransactionDAO.getBusinessTransactions(
    	        null, subscription.getId(), BusinessTransaction.Type.subscriptionActivation, null, 1, 1);
        if (businessTransaction != null && businessTransaction.size() > 0) {
            return businessTransaction.get(0).getWorkflowId();
        }
        return null;
    }

    public List<BusinessTransaction> getBusinessTransactions(Long discriminator, BusinessTransaction.Type type,
            BusinessTransaction.State[] states, int pageNo, int pageSize) {
        return businessTransactionDAO.getBusinessTransactions(null, discriminator, type, states, pageNo, pageSize);
    }

    @Override
    public Map<String, Object> getModelAttributesForDetails(BusinessTransaction bt) {
        Map<String, Object> attrbtMap = new HashMap<String, Object>();
        if(bt instanceof SubscriptionActivationTransaction) {
            SubscriptionActivationTransaction btSubActivation = (SubscriptionActivationTransaction)bt;
            ChannelRevision channelRevision = this.channelService.getCurrentChannelRevisionForTenant(btSubActivation.getTenant());
            ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(btSubActivation.getSubscription().getProductBundle());
            BigDecimal onetimeCharge = BigDecimal.ZERO;
            BigDecimal recurringCharges = BigDecimal.ZERO;
            String recurringChargeType = null;
            String recurringChargeDispName = null;
            if (productBundleRevision.getRateCardCharges() != null) {
                // Prices are summed into one-time and recurring totals. The recurring type and
                // display name come from the last recurring charge seen. For example, one-time 10
                // plus recurring 5 and 7 gives onetime=10 and recurring=12, named by the charge
                // priced 7. With no charges, both totals stay 0 and the names stay null.
                for (RateCardCharge rateCardCharge : productBundleRevision.getRateCardCharges()) {
                    if (rateCardCharge.getRateCardComponent().getIsRecurring()) {
                        recurringChargeType = rateCardCharge.getRateCardComponent().getRateCard().getChargeType().getName();
                        recurringChargeDispName = rateCardCharge.getRateCardComponent().getRateCard().getChargeType().getDisplayName();
                        recurringCharges = recurringCharges.add(rateCardCharge.getPrice());
                    } else {
                        onetimeCharge = onetimeCharge.add(rateCardCharge.getPrice());
                    }
                }
            }
            attrbtMap.put(ONETIME_CHARGES, onetimeCharge);
            attrbtMap.put(RECURRING_CHARGES, recurringCharges);
            attrbtMap.put(RECURRING_CHARGES_TYPE, recurringChargeType);
            attrbtMap.put(RECURRING_CHARGE_DISPLAY_NAME, recurringChargeDispName);
            attrbtMap.put(SUBSCRIPTION, btSubActivation.getSubscription());
        }
        return attrbtMap;
    }

    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, Long discriminator,
            BusinessTransaction.Type type, BusinessTransaction.State[] states, int pageNo, int pageSize) {
        return businessTransactionDAO.getBusinessTransactions(tenant, discriminator, type, states, pageNo, pageSize);
    }

    @SuppressWarnings("unchecked")
    private void terminateFailedTransactions(BusinessTransaction businessTransaction) {
        try {
            List<BusinessTransaction> bts = (List<BusinessTransaction>) BusinessTransactionDAO.class.getMethod(
                    "findExistingFailedBusinessTransaction", businessTransaction.getClass()).invoke(
                    businessTransactionDAO, businessTransaction);
            for (BusinessTransaction bt : bts) {
                // Each earlier failed transaction gets a memo naming its old state, is saved as
                // TERMINATED and then has its workflow stopped if it had one.
                bt.setMemo("Changing state from " + bt.getState()
                        + " to TERMINATED because a similar transaction has been triggered again.");
                bt.setState(BusinessTransaction.State.TERMINATED);
                save(bt);
                if (bt.getWorkflowId() != null) {
                    workflowService.terminate(bt.getWorkflowId());
                }
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Failed to terminate existing business transcation (if any) for BT:" + businessTransaction, e);
        } catch (SecurityException e) {
            logger.warn("Failed to terminate existing business transcation (if any) for BT:" + businessTransaction, e);
        } catch (IllegalAccessException e) {
            logger.warn("Failed to terminate existing business transcation (if any) for BT:" + businessTransaction, e);
        } catch (InvocationTargetException e) {
            logger.warn("Failed to terminate existing business transcation (if any) for BT:" + businessTransaction, e);
        } catch (NoSuchMethodException e) {
            logger.warn("Failed to terminate existing business transcation (if any) for BT:" + businessTransaction, e);
        }
    }
}
