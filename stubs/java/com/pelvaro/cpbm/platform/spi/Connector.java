// Stand-in for the portal platform's connector interface (host side): a live link to one service instance.
package com.pelvaro.cpbm.platform.spi;

public interface Connector {

    String getServiceInstanceUUID();

    /** true while the service instance is up */
    boolean getStatus();

    /** null when the connector keeps no accounts */
    AccountLifeCycleHandler getAccountLifeCycleHandler();
}
