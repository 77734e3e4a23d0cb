// Stand-in for the portal's search parameters (host side): order by id, first row and row count.
package com.vmops.portal.config;

public class SearchParams {

    public enum Order {
        ASC, DESC
    }

    private Order order = Order.ASC;
    private int start = 0;
    private int maxResults = 0;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** 0 means no limit */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
