/*
 * Waits until the tenant has an account with the payment gateway. doActivity does no work and
 * always reports IN_PROGRESS. Completion is decided entirely by isActivityComplete, which asks the
 * connector registered under the payment-gateway category.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.workflow.activity.AbstractActivity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.internal.service.PaymentGatewayService;

public class VerifyCreditCardInfoActivity extends AbstractActivity{
	
	private ConnectorManagementService connectorManagementService;
	
	public void setConnectorManagementService(ConnectorManagementService connectorManagementService) {
		this.connectorManagementService = connectorManagementService;
	}

    /**
     * The gateway service is looked up through the connector management service on each check and
     * cast to PaymentGatewayService. The result is simply whether the gateway reports an account
     * for the transaction's tenant.
     */
    @Override
    protected Boolean isActivityComplete(BusinessTransaction businessTransaction,
            Record record) throws WorkflowActivityExecutionException {
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        return paymentGatewayService.isAccountExistInPaymentGateway(businessTransaction.getTenant());
    }

    @Override
    protected Status doActivity(BusinessTransaction businessTransaction,
            Record activityPayload) throws WorkflowActivityExecutionException {
       return Status.IN_PROGRESS;
    }
    
}
