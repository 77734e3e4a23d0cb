/*
 * Generic DAO for tenant account type conversion transactions, with no queries beyond the
 * inherited ones.
 */
package com.pelvaro.cpbm.workflow.persistence;

import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.vmops.persistence.GenericDAO;

public interface TenantAccountTypeConversionTransactionDAO extends GenericDAO<TenantAccountTypeConversionTransaction> {

}
