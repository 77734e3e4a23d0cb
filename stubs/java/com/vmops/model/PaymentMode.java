// Stand-in for the portal's payment modes (host side).
package com.vmops.model;

public enum PaymentMode {
    CREDIT_CARD, INVOICE
}
