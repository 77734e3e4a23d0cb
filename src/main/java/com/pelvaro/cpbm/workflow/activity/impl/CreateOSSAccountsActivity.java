/*
 * Registers a tenant with OSS connectors as a retriable, non-manual workflow step. Both the
 * completion check and the run walk the OSS service instances and resolve each one's connector
 * through its service category. They consider only connectors that have an account life cycle
 * handler and are not the payment gateway connector. A connector counts as done once the tenant
 * has a handle for its service instance, so a run registers only where no handle exists yet. Retry
 * count and last retry time are kept as JSON in the activity record's data, which start creates
 * and each run updates.
 */
package com.pelvaro.cpbm.workflow.activity.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.pelvaro.cpbm.workflow.activity.AbstractRetriableActivity;
import com.pelvaro.cpbm.workflow.activity.Activity;
import com.pelvaro.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Tenant;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.utils.JSONUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Retriable activity that registers the tenant with every OSS connector that
 * has an account life cycle handler, except the payment gateway connector.
 */
@SuppressWarnings("deprecation")
public class CreateOSSAccountsActivity extends AbstractRetriableActivity {

    private static Logger                   logger                        = Logger.getLogger(CreateOSSAccountsActivity.class);
    /**
     * Supplies the OSS service instances and the connector lookup by category; both the completion
     * check and the run call it without a null check.
     */
    private ConnectorManagementService      connectorManagementService;
    private TenantService                   tenantService;
    private UserService                     userService;

    public void setConnectorManagementService(ConnectorManagementService connectorManagementService) {
        this.connectorManagementService = connectorManagementService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Override
    protected boolean isActivityCompleted(BusinessTransaction businessTransaction, Activity.Record record)
            throws WorkflowActivityExecutionException {
        logger.trace("Entering isActivityComplete");
        TenantStateChangeTransaction ascTrigger = (TenantStateChangeTransaction) businessTransaction;
        Tenant tenant = ascTrigger.getTenant();
        // Starts true, so an empty instance list, or one with no qualifying connector, counts as
        // completed.
        boolean result = true;
        List<ServiceInstance> serviceInstances = connectorManagementService.getOSSTypeServiceInstances();
        // Looked up once so that each instance's connector can be compared with it by equals and
        // left out.
        Connector paymentGatewayConnector = (Connector) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        for (ServiceInstance serviceInstance : serviceInstances) {
            // ConnectorType.valueOf throws IllegalArgumentException when the category string
            // matches no constant, and nothing here catches it; a lookup result that is not a
            // Connector is skipped by the instanceof test.
            Object obj = connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.valueOf(serviceInstance
                    .getService().getCategory()));
            if (obj instanceof Connector) {
                Connector connector = (Connector) obj;
                if (connector.getAccountLifeCycleHandler() != null && !connector.equals(paymentGatewayConnector)) {
                    // The && short-circuits: after the first instance without a tenant handle,
                    // result stays false and getTenantHandle is not called again. Example:
                    // instance A has a handle and B does not, so true && true gives true, then
                    // true && false gives false.
                    result = result
                            && (tenantService.getTenantHandle(tenant.getUuid(), serviceInstance.getUuid()) != null);
                }
            }
        }
        return result;
    }

    @Override
    protected Activity.Status attemptActivityRun(BusinessTransaction businessTransaction, Activity.Record activityRecord)
            throws WorkflowActivityExecutionException {

        TenantStateChangeTransaction ascTrigger = (TenantStateChangeTransaction) businessTransaction;
        Tenant tenant = ascTrigger.getTenant();
        logger.debug("In createOSSAccountsActivity.attemptActivityRun() for tenant:" + tenant.getAccountId());
        try {
            List<ServiceInstance> serviceInstances = connectorManagementService.getOSSTypeServiceInstances();
            Connector paymentGatewayConnector = (Connector) connectorManagementService
                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
            for (ServiceInstance serviceInstance : serviceInstances) {
                logger.debug("Checking for Service instance " + serviceInstance.getService().getServiceName());
                Object obj = connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType
                        .valueOf(serviceInstance.getService().getCategory()));
                if (obj instanceof Connector) {
                    Connector connector = (Connector) obj;
                    if (connector.getAccountLifeCycleHandler() != null && !connector.equals(paymentGatewayConnector)) {
                        // Instances that already have a tenant handle are skipped, so a retry
                        // after a partial run only attempts the connectors still lacking one.
                        if ((tenantService.getTenantHandle(tenant.getUuid(), serviceInstance.getUuid()) == null)) {
                            logger.debug("Creating " + serviceInstance.getService().getServiceName()
                                    + "account for tenant:" + tenant.getAccountId());
                            // A disabled service is only logged and passed over. A down connector
                            // on an enabled service throws instead, and the catch below turns that
                            // into IN_PROGRESS.
                            if (serviceInstance.getService().getEnabled()) {
                                if (connector.getStatus()) {
                                    logger
                                            .debug("###SPI Calling AccountLifeCycleHandler().register(tenant, Map)"
                                                    + " for instance:" + connector.getServiceInstanceUUID() + " tenant:"
                                                    + tenant.getAccontHolderName());
                                    // No extra registration data is passed; the map argument is
                                    // null.
                                    connector.getAccountLifeCycleHandler().register(tenant, null);
                                    logger.debug("###SPI Called AccountLifeCycleHandler().register(tenant, Map)"
                                            + " for instance:" + connector.getServiceInstanceUUID());
                                } else {
                                    logger.error("createUserInTenant: Could not enable service for "
                                            + tenant.getOwner().getUsername() + "; Connector instance uuid:"
                                            + connector.getServiceInstanceUUID() + " is down.");
                                    throw new WorkflowActivityExecutionException(
                                            "###Unable to register on " + serviceInstance.getService().getServiceName()
                                                    + "service enabled: " + serviceInstance.getService().getEnabled()
                                                    + ": service status: " + connector.getStatus());
                                }
                            }

                            else {
                                logger.info("createUserInTenant: Could not enable service for "
                                        + tenant.getOwner().getUsername() + "; Connector instance uuid:"
                                        + connector.getServiceInstanceUUID() + " as service is disabled.");
                            }
                        }
                    }
                }
            }
            // Tenant and owner are persisted only after every qualifying connector was handled
            // without an exception.
            tenantService.save(tenant);
            userService.update(tenant.getOwner());
            return Activity.Status.SUCCESS;
        } catch (Exception e) {
            // Any Exception, including the down-connector case and an unknown category from
            // valueOf, yields IN_PROGRESS rather than FAILURE.
            logger.error("Error in creating OSS accounts for tenant:" + tenant.getAccountId(), e);
            return Activity.Status.IN_PROGRESS;
        } finally {
            // Runs after success and failure alike, so every attempt raises the retry count and
            // stamps the current date. A return inside finally replaces the value already chosen
            // by try or catch, so record data that cannot be read or written turns even SUCCESS
            // into ERROR.
            String data = activityRecord.getData();
            try {
                ActivityRecordData arData = JSONUtils.fromJSONString(data, ActivityRecordData.class);
                arData.setNoOfRetries(arData.getNoOfRetries() + 1);
                arData.setLastRetryAt(dateTimeService.getCurrentDate());
                activityRecord.setData(JSONUtils.toJSONString(arData));
            } catch (Exception e) {
                logger.error("Error while creating object from/to payload: " + data, e);
                return Activity.Status.ERROR;
            }
        }

    }

    @Override
    public void start(BusinessTransaction businessTransaction,
            Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        try {
            // Seeds the record with a fresh ActivityRecordData; getRetryCount, getLastRetry and
            // the finally block of attemptActivityRun all parse this JSON, so start has to run
            // before them.
            activityRecord.setData(JSONUtils.toJSONString(new ActivityRecordData()));
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }

    }

    @Override
    protected boolean isManualActivity() throws WorkflowActivityExecutionException {
        return false;
    }

    @Override
    protected int getRetryCount(Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        // Reads the counter that attemptActivityRun raises on every attempt; unparsable data
        // surfaces as WorkflowActivityExecutionException.
        String data = activityRecord.getData();
        ActivityRecordData arData;
        try {
            arData = JSONUtils.fromJSONString(data, ActivityRecordData.class);
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
        return arData.getNoOfRetries();
    }

    @Override
    protected Date getLastRetry(Activity.Record activityRecord) throws WorkflowActivityExecutionException {
        // Date stamped by the most recent attemptActivityRun.
        String data = activityRecord.getData();
        ActivityRecordData arData;
        try {
            arData = JSONUtils.fromJSONString(data, ActivityRecordData.class);
        } catch (IOException e) {
            throw new WorkflowActivityExecutionException(e.getMessage(), e);
        }
        return arData.getLastRetryAt();
    }

}
