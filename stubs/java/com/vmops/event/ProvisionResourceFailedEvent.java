// Stand-in for the portal's event payload (host side): provisioning or updating a subscription's resource failed.
package com.vmops.event;

public class ProvisionResourceFailedEvent {

    private final Long subscriptionId;
    private final boolean update;

    public ProvisionResourceFailedEvent(Long subscriptionId, boolean update) {
        this.subscriptionId = subscriptionId;
        this.update = update;
    }

    @Override
    public String toString() {
        return "ProvisionResourceFailedEvent [subscriptionId=" + subscriptionId + ", update=" + update + "]";
    }
}
