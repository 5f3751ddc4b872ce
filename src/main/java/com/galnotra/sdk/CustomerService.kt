/*
 * Opens the customer-service page on a topic chosen by the SDK itself (e.g. "close_account").
 */
package com.galnotra.sdk

fun CustomerServiceInterface.startCustomerServiceBySdk(topic: String) {
    showCustomerServicePage(topic)
}
