/*
 * Persists subscription state change transactions through Hibernate, adding nothing beyond what
 * GenericHibernateDAO provides for this entity type.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.SubscriptionStateChangeTransaction;
import com.pelvaro.cpbm.workflow.persistence.SubscriptionStateChangeTransactionDAO;
import com.vmops.persistence.hibernate.GenericHibernateDAO;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring bean under this explicit name.
 */
@Repository("subscriptionStateChangeTransactionDAO")
public class SubscriptionStateChangeTransactionDAOImpl extends GenericHibernateDAO<SubscriptionStateChangeTransaction>
        implements SubscriptionStateChangeTransactionDAO {

}
