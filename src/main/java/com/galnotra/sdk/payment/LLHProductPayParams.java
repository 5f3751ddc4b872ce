/*
 * Holds one purchase request. The four values are fixed at construction; the cashier options are
 * optional and stay null until setCashierOptionParams is called. Nothing is checked, so any field
 * may be null.
 */
package com.galnotra.sdk.payment;

import com.galnotra.sdk.payment.cashier.CashierOptionParams;
import com.galnotra.sdk.payment.iap.IapProductType;

/** One purchase the game asks for: store product, its kind, the game's order id and region. */
public class LLHProductPayParams {
    private final String productId;
    private final IapProductType productType;
    private final String orderId;
    private final String region;
    /**
     * Mutable and optional: null means no cashier options were given, and toString then prints
     * null for them.
     */
    private CashierOptionParams cashierOptionParams;

    public LLHProductPayParams(String productId, IapProductType productType, String orderId, String region) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.region = region;
    }

    public String getProductId() {
        return productId;
    }

    public IapProductType getProductType() {
        return productType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getRegion() {
        return region;
    }

    public CashierOptionParams getCashierOptionParams() {
        return cashierOptionParams;
    }

    public void setCashierOptionParams(CashierOptionParams cashierOptionParams) {
        this.cashierOptionParams = cashierOptionParams;
    }

    @Override
    public String toString() {
        // Includes the cashier options, so one log line shows the whole request.
        return "LLHProductPayParams{productId=" + productId + ", type=" + productType + ", orderId=" + orderId
                + ", region=" + region + ", cashier=" + cashierOptionParams + "}";
    }
}
