/*
 * Which way a purchase is paid: as the cashier configuration decides, always through the app
 * store, or through the web cashier. The game sends the ordinal.
 */
package com.galnotra.sdk.payment.cashier;

public enum LLHStoreKitPaymentPreference {
    DEFAULT, STORE, WEB_CASHIER
}
