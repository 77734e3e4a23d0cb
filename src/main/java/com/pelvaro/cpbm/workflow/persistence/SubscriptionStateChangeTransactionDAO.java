/*
 * Declares persistence access for subscription state change transactions, adding nothing beyond
 * the inherited GenericDAO operations.
 */
package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.core.workflow.model.SubscriptionStateChangeTransaction;
import com.vmops.persistence.GenericDAO;

public interface SubscriptionStateChangeTransactionDAO extends
	GenericDAO<SubscriptionStateChangeTransaction> {

}
