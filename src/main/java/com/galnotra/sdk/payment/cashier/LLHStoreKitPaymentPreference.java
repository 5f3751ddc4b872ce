/*
 * Which way a purchase is paid; the game sends the ordinal. This client pays through the app store
 * only, so an unknown ordinal falls back to it.
 */
package com.galnotra.sdk.payment.cashier;

public enum LLHStoreKitPaymentPreference {
    STORE
}
