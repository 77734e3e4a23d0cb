// Stand-in for the portal core's subscription activation transaction (host side).
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.Subscription;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

@Entity
public class SubscriptionActivationTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private Subscription subscription;

    @Enumerated(EnumType.STRING)
    private Subscription.State subscriptionInitialState;

    @Enumerated(EnumType.STRING)
    private Subscription.State subscriptionTargetState;

    /** whether the subscription's resource is provisioned when the transaction completes */
    private Boolean provisioned;

    public SubscriptionActivationTransaction() {
    }

    public SubscriptionActivationTransaction(Subscription subscription, boolean provisioned) {
        super(Type.subscriptionActivation, subscription.getTenant(), subscription.getId());
        this.subscription = subscription;
        this.subscriptionInitialState = subscription.getState();
        this.subscriptionTargetState = Subscription.State.ACTIVE;
        this.provisioned = provisioned;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public Subscription.State getSubscriptionInitialState() {
        return subscriptionInitialState;
    }

    public Subscription.State getSubscriptionTargetState() {
        return subscriptionTargetState;
    }

    public boolean isProvisioned() {
        return Boolean.TRUE.equals(provisioned);
    }
}
