// Stand-in for the portal core's subscription state change transaction (host side).
package com.pelvaro.cpbm.core.workflow.model;

import javax.persistence.Entity;

@Entity
public class SubscriptionStateChangeTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;
}
