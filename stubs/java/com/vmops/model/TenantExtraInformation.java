// Stand-in for the portal's extra tenant information (host side): payment info and mode.
package com.vmops.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class TenantExtraInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paymentInfo;

    private Date paymentInfoEffectiveChangeDate;

    @Enumerated(EnumType.STRING)
    private PaymentMode paymentMode;

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public void setPaymentInfoEffectiveChangeDate(Date paymentInfoEffectiveChangeDate) {
        this.paymentInfoEffectiveChangeDate = paymentInfoEffectiveChangeDate;
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }
}
