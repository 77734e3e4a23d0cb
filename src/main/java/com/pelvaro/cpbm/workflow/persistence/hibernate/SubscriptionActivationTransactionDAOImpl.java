/*
 * Hibernate DAO for subscription activation transactions, registered as the
 * subscriptionActivationTransactionDAO repository bean. All of its behaviour is inherited from
 * GenericHibernateDAO.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.workflow.persistence.SubscriptionActivationTransactionDAO;
import com.vmops.persistence.hibernate.GenericHibernateDAO;

import org.springframework.stereotype.Repository;

@Repository("subscriptionActivationTransactionDAO")
public class SubscriptionActivationTransactionDAOImpl extends GenericHibernateDAO<SubscriptionActivationTransaction>
        implements SubscriptionActivationTransactionDAO {

}
