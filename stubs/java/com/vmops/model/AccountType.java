// Stand-in for the portal's account type entity (host side).
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "account_types")
public class AccountType implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private boolean trial;

    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @Enumerated(EnumType.STRING)
    @OrderColumn
    private List<PaymentMode> supportedPaymentModes = new ArrayList<PaymentMode>();

    public AccountType() {
    }

    public AccountType(String name, boolean trial, PaymentMode... supportedPaymentModes) {
        this.name = name;
        this.trial = trial;
        this.supportedPaymentModes.addAll(java.util.Arrays.asList(supportedPaymentModes));
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isTrial() {
        return trial;
    }

    public List<PaymentMode> getSupportedPaymentModes() {
        return supportedPaymentModes;
    }
}
