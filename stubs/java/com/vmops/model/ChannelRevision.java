// Stand-in for the portal's channel revision (host side): the product bundle revisions a channel offers now.
package com.vmops.model;

import java.util.HashMap;
import java.util.Map;

public class ChannelRevision {

    private final Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap = new HashMap<ProductBundle, ProductBundleRevision>();

    public Map<ProductBundle, ProductBundleRevision> getProductBundleRevisionsMap() {
        return productBundleRevisionsMap;
    }
}
