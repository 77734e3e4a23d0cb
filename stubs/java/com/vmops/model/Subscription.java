// Stand-in for the portal's subscription entity (host side).
package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "subscriptions")
public class Subscription implements EntityBase {

    private static final long serialVersionUID = 1L;

    public enum State {
        NEW, ACTIVE, CANCELED
    }

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    private Tenant tenant;

    @ManyToOne
    private User createdBy;

    @ManyToOne
    private ServiceInstance serviceInstance;

    @Embedded
    private ProductBundle productBundle;

    @Embedded
    private ResourceType resourceType;

    @ManyToOne
    private Subscription derivedFrom;

    @Enumerated(EnumType.STRING)
    private State state = State.NEW;

    private String preAuthTransId;

    @OneToMany(mappedBy = "subscription", cascade = CascadeType.ALL)
    private List<SubscriptionHandle> handles = new ArrayList<SubscriptionHandle>();

    public Subscription() {
    }

    public Subscription(Tenant tenant, User createdBy, ServiceInstance serviceInstance, ProductBundle productBundle,
            String resourceTypeName) {
        this.tenant = tenant;
        this.createdBy = createdBy;
        this.serviceInstance = serviceInstance;
        this.productBundle = productBundle;
        if (resourceTypeName != null) {
            this.resourceType = new ResourceType();
            this.resourceType.resourceTypeName = resourceTypeName;
        }
    }

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public Subscription getDerivedFrom() {
        return derivedFrom;
    }

    public void setDerivedFrom(Subscription derivedFrom) {
        this.derivedFrom = derivedFrom;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getPreAuthTransId() {
        return preAuthTransId;
    }

    public void setPreAuthTransId(String preAuthTransId) {
        this.preAuthTransId = preAuthTransId;
    }

    public List<SubscriptionHandle> getHandles() {
        return handles;
    }

    public void addHandle(SubscriptionHandle handle) {
        handles.add(handle);
    }

    @Override
    public String toString() {
        return "Subscription [id=" + id + ", state=" + state + "]";
    }

    @Embeddable
    public static class ResourceType implements Serializable {

        private static final long serialVersionUID = 1L;

        private String resourceTypeName;

        public String getResourceTypeName() {
            return resourceTypeName;
        }
    }
}
