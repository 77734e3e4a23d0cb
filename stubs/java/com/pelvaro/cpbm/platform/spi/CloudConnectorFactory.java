// Stand-in for the portal platform's connector factory (host side): only its connector types are used.
package com.pelvaro.cpbm.platform.spi;

public interface CloudConnectorFactory {

    /** The service categories that have a connector. */
    enum ConnectorType {
        OSS, PAYMENT_GATEWAY
    }
}
