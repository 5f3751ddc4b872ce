/*
 * Holds the two collaborators every billing task needs; both are final and set once in the
 * constructor, so a running task cannot swap its client or listener.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing.task;

import com.android.billingclient.api.BillingClient;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;

/** A billing request run against a connected BillingClient; it answers mListener. */
public abstract class BaseTask implements Runnable {
    protected final BillingClient mBillingClient;
    protected final BaseBillingUpdateListener mListener;

    protected BaseTask(BillingClient billingClient, BaseBillingUpdateListener listener) {
        this.mBillingClient = billingClient;
        this.mListener = listener;
    }
}
