/*
 * Generic DAO for subscription activation transactions, with no queries beyond the inherited ones.
 */
package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.vmops.persistence.GenericDAO;

public interface SubscriptionActivationTransactionDAO extends GenericDAO<SubscriptionActivationTransaction> {

}
