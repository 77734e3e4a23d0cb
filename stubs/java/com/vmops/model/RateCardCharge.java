// Stand-in for the portal's rate card charge (host side) with its component, rate card and charge type.
package com.vmops.model;

import java.math.BigDecimal;

public class RateCardCharge {

    private final BigDecimal price;
    private final RateCardComponent rateCardComponent;

    public RateCardCharge(BigDecimal price, boolean recurring, String chargeTypeName, String chargeTypeDisplayName) {
        this.price = price;
        this.rateCardComponent = new RateCardComponent(recurring,
                new RateCard(new ChargeType(chargeTypeName, chargeTypeDisplayName)));
    }

    public BigDecimal getPrice() {
        return price;
    }

    public RateCardComponent getRateCardComponent() {
        return rateCardComponent;
    }

    public static class RateCardComponent {
        private final boolean recurring;
        private final RateCard rateCard;

        RateCardComponent(boolean recurring, RateCard rateCard) {
            this.recurring = recurring;
            this.rateCard = rateCard;
        }

        public Boolean getIsRecurring() {
            return recurring;
        }

        public RateCard getRateCard() {
            return rateCard;
        }
    }

    public static class RateCard {
        private final ChargeType chargeType;

        RateCard(ChargeType chargeType) {
            this.chargeType = chargeType;
        }

        public ChargeType getChargeType() {
            return chargeType;
        }
    }

    public static class ChargeType {
        private final String name;
        private final String displayName;

        ChargeType(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
