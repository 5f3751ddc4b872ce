/*
 * The customer-service module as the SDK sees it: debug switch, set-up with the PSP app id and
 * region (new-message notifications come back through the listener) and the customer-service page.
 */
package com.galnotra.sdk;

public interface CustomerServiceInterface {
    void setCustomerServiceDebug(boolean isDebug);

    void setUpCustomerService(String appId, String region, CustomerServiceListener listener);

    void showCustomerServicePage(String exInfo);

    interface CustomerServiceListener {
        /** 1: a new message is waiting, 2: every message has been read. */
        void onReceiveNotification(int type);
    }
}
