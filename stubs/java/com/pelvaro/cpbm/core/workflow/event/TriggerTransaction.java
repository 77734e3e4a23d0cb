// Stand-in for the portal core's event payload (host side): a business transaction was triggered.
package com.pelvaro.cpbm.core.workflow.event;

public class TriggerTransaction {

    private final Long businessTransactionId;

    public TriggerTransaction(Long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    @Override
    public String toString() {
        return "TriggerTransaction [businessTransactionId=" + businessTransactionId + "]";
    }
}
