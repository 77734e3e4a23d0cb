// Stand-in for the portal's subscription service (host side). Pre-authorisation goes to the payment gateway
// connector; provisioning needs an enabled service instance; nothing is created on a real cloud.
package com.vmops.internal.service;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.service.exceptions.PaymentGatewayServiceException;
import com.vmops.service.exceptions.ProvisionResourceFailedException;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SubscriptionService {

    private static Logger logger = Logger.getLogger(SubscriptionService.class);

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    /** Declined unless the payment gateway holds an account for the subscription's tenant. */
    @Transactional
    public void preAuthSubscription(Subscription subscription) throws PaymentGatewayServiceException {
        PaymentGatewayService gateway = (PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        if (gateway == null || !gateway.isAccountExistInPaymentGateway(subscription.getTenant())) {
            throw new PaymentGatewayServiceException("Pre-authorisation declined: tenant "
                    + subscription.getTenant().getAccountId() + " has no account in the payment gateway");
        }
        subscription.setPreAuthTransId(UUID.randomUUID().toString());
        updateSubscription(subscription);
    }

    @Transactional
    public void provisionResource(Subscription subscription) throws ProvisionResourceFailedException {
        requireEnabledInstance(subscription);
        logger.info("Resource provisioned for " + subscription);
    }

    @Transactional
    public void updateResource(Subscription subscription) throws ProvisionResourceFailedException {
        requireEnabledInstance(subscription);
        logger.info("Resource updated for " + subscription + " derived from " + subscription.getDerivedFrom());
    }

    @Transactional
    public void handleSubscriptionActivation(Subscription subscription) {
        if (subscription.getState() != Subscription.State.CANCELED) {
            subscription.setState(Subscription.State.ACTIVE);
            updateSubscription(subscription);
        }
        logger.info("Subscription activation handled: " + subscription);
    }

    @Transactional
    public void updateSubscription(Subscription subscription) {
        sessionFactory.getCurrentSession().saveOrUpdate(subscription);
    }

    private void requireEnabledInstance(Subscription subscription) throws ProvisionResourceFailedException {
        ServiceInstance instance = subscription.getServiceInstance();
        if (instance == null || !Boolean.TRUE.equals(instance.getService().getEnabled())) {
            throw new ProvisionResourceFailedException("Service instance of " + subscription + " is not enabled");
        }
    }
}
