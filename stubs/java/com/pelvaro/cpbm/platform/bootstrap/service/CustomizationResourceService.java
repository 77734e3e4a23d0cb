// Stand-in for the portal platform's customization resources (host side): opens the bundle's XML files from the
// class path, a new stream on each call.
package com.pelvaro.cpbm.platform.bootstrap.service;

import java.io.InputStream;

public class CustomizationResourceService {

    public InputStream getWorkflows() {
        return getClass().getClassLoader().getResourceAsStream("workflows.xml");
    }

    public InputStream getTransactionWorkflowMap() {
        return getClass().getClassLoader().getResourceAsStream("transactionWorkflowMap.xml");
    }
}
