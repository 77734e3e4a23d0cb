// Stand-in for the portal's subscription handle entity (host side): what a service instance holds for a
// subscription, or the error that kept it from holding anything.
package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "subscription_handles")
public class SubscriptionHandle implements EntityBase {

    private static final long serialVersionUID = 1L;

    public enum State {
        ERROR
    }

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    private Subscription subscription;

    private String handle;

    private String serviceInstanceUuid;

    private String resourceType;

    @ManyToOne
    private User actor;

    @Enumerated(EnumType.STRING)
    private State state;

    private String data;

    private String errorMessage;

    private String memo;

    public SubscriptionHandle() {
    }

    public SubscriptionHandle(Subscription subscription, String handle, String serviceInstanceUuid,
            String resourceType, User actor, State state, String data, String errorMessage, String memo) {
        this.subscription = subscription;
        this.handle = handle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceType = resourceType;
        this.actor = actor;
        this.state = state;
        this.data = data;
        this.errorMessage = errorMessage;
        this.memo = memo;
    }

    public State getState() {
        return state;
    }
}
