/*
 * Hibernate DAO for tenant account type conversion transactions, registered as the
 * tenantAccountTypeConversionTransactionDAO repository bean. All of its behaviour is inherited
 * from GenericHibernateDAO.
 */
package com.pelvaro.cpbm.workflow.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.workflow.persistence.TenantAccountTypeConversionTransactionDAO;
import com.vmops.persistence.hibernate.GenericHibernateDAO;

import org.springframework.stereotype.Repository;

@Repository("tenantAccountTypeConversionTransactionDAO")
public class TenantAccountTypeConversionTransactionDAOImpl extends
        GenericHibernateDAO<TenantAccountTypeConversionTransaction> implements
        TenantAccountTypeConversionTransactionDAO {

}
