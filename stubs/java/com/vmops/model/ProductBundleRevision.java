// Stand-in for the portal's product bundle revision (host side): the charges of a bundle.
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

public class ProductBundleRevision {

    private final List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();

    public List<RateCardCharge> getRateCardCharges() {
        return rateCardCharges;
    }
}
