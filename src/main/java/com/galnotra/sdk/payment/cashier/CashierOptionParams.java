/*
 * Cashier options of one purchase.
 */
package com.galnotra.sdk.payment.cashier;

/**
 * Immutable holder of one purchase's cashier choices. All five fields come from the constructor
 * unchecked, so bonusName, preference and paymentTraceId may be null and bonusQuantity may be any
 * int, including zero or a negative number.
 */
public class CashierOptionParams {
    private final boolean forceIap;
    private final String bonusName;
    private final int bonusQuantity;
    /**
     * LLHStoreKitPaymentPreference has only STORE, so a non-null preference is always STORE.
     */
    private final LLHStoreKitPaymentPreference preference;
    private final String paymentTraceId;

    public CashierOptionParams(boolean forceIap, String bonusName, int bonusQuantity,
                               LLHStoreKitPaymentPreference preference, String paymentTraceId) {
        this.forceIap = forceIap;
        this.bonusName = bonusName;
        this.bonusQuantity = bonusQuantity;
        this.preference = preference;
        this.paymentTraceId = paymentTraceId;
    }

    public boolean isForceIap() {
        return forceIap;
    }

    public String getBonusName() {
        return bonusName;
    }

    public int getBonusQuantity() {
        return bonusQuantity;
    }

    public LLHStoreKitPaymentPreference getPreference() {
        return preference;
    }

    public String getPaymentTraceId() {
        return paymentTraceId;
    }
}
