/*
 * Turns a business transaction into a workflow name, throwing NoMatchFoundException when none
 * applies.
 */
package com.pelvaro.cpbm.workflow.resolver;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.service.NoMatchFoundException;

public interface WorkflowResolver {
	public String resolve(BusinessTransaction businessTransaction) throws NoMatchFoundException;
}
