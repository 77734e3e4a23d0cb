// Stand-in for the portal's record of a tenant's deposit (host side).
package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "deposit_records")
public class DepositRecord implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    private Tenant tenant;

    private BigDecimal amount;

    public DepositRecord() {
    }

    public DepositRecord(Tenant tenant, BigDecimal amount) {
        this.tenant = tenant;
        this.amount = amount;
    }
}
