// Stand-in for the portal's tenant (customer account) entity (host side).
package com.vmops.model;

import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tenants")
public class Tenant implements EntityBase {

    private static final long serialVersionUID = 1L;

    public enum State {
        NEW, ACTIVE
    }

    @Id
    @GeneratedValue
    private Long id;

    private String uuid = UUID.randomUUID().toString();

    private String accountId;

    private String accountHolderName;

    @ManyToOne
    private User owner;

    @ManyToOne
    private AccountType accountType;

    @Embedded
    private TenantExtraInformation tenantExtraInformation = new TenantExtraInformation();

    @Embedded
    private Channel sourceChannel;

    public Tenant() {
    }

    public Tenant(String accountId, String accountHolderName, User owner, AccountType accountType) {
        this.accountId = accountId;
        this.accountHolderName = accountHolderName;
        this.owner = owner;
        this.accountType = accountType;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccontHolderName() {
        return accountHolderName;
    }

    public User getOwner() {
        return owner;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public TenantExtraInformation getTenantExtraInformation() {
        if (tenantExtraInformation == null) {
            tenantExtraInformation = new TenantExtraInformation();
        }
        return tenantExtraInformation;
    }

    public boolean isPaymentModeCreditCard() {
        return getTenantExtraInformation().getPaymentMode() == PaymentMode.CREDIT_CARD;
    }

    public Channel getSourceChannel() {
        return sourceChannel;
    }

    public void setSourceChannel(Channel sourceChannel) {
        this.sourceChannel = sourceChannel;
    }

    @Override
    public String toString() {
        return "Tenant [accountId=" + accountId + "]";
    }
}
