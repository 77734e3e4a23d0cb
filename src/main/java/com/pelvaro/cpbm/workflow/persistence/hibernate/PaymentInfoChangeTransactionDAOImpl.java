/*
 * Hibernate DAO for payment info change transactions, registered as the
 * paymentInfoChangeTransactionDAO repository bean. All of its behaviour is inherited from
 * GenericHibernateDAO.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.workflow.persistence.PaymentInfoChangeTransactionDAO;
import com.vmops.persistence.hibernate.GenericHibernateDAO;

import org.springframework.stereotype.Repository;

@Repository("paymentInfoChangeTransactionDAO")
public class PaymentInfoChangeTransactionDAOImpl extends GenericHibernateDAO<PaymentInfoChangeTransaction> implements
        PaymentInfoChangeTransactionDAO {

}
