// Stand-in for the portal core's business transaction entity (host side). All transaction types share one table,
// so queries on the base type can test the properties of any subtype.
package com.pelvaro.cpbm.core.workflow.model;

import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "business_transactions")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
public abstract class BusinessTransaction implements EntityBase {

    private static final long serialVersionUID = 1L;

    public enum State {
        NEW, RUNNING, SUCCESS, FAILURE, ERROR, TERMINATED
    }

    public enum Scope {
        TENANT
    }

    public enum Type {
        tenantStateChange, tenantAccountTypeConversion, subscriptionActivation, subscriptionStateChange,
        paymentInfoChange, cloudServiceActivation
    }

    @Id
    @GeneratedValue
    private Long id;

    private String workflowId;

    @Enumerated(EnumType.STRING)
    private State state = State.NEW;

    @Enumerated(EnumType.STRING)
    private Scope scope = Scope.TENANT;

    @Enumerated(EnumType.STRING)
    private Type discriminator;

    /** id of the object the transaction is about, for example the subscription */
    private Long discriminatorId;

    @ManyToOne
    private Tenant discriminatorTenant;

    @ManyToOne
    private Tenant tenant;

    @Column(length = 1024)
    private String memo;

    private Date startDate = new Date();

    private Date endDate;

    protected BusinessTransaction() {
    }

    protected BusinessTransaction(Type type, Tenant tenant, Long discriminatorId) {
        this.discriminator = type;
        this.tenant = tenant;
        this.discriminatorTenant = tenant;
        this.discriminatorId = discriminatorId;
    }

    public Long getId() {
        return id;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Scope getScope() {
        return scope;
    }

    public Type getType() {
        return discriminator;
    }

    public Tenant getDiscriminatorTenant() {
        return discriminatorTenant;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Marks the transaction as successfully done. */
    public void complete() {
        this.state = State.SUCCESS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", state=" + state + ", workflowId=" + workflowId + "]";
    }
}
