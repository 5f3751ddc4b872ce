/*
 * Callback contract between billing tasks and their caller: the success methods hand back the
 * queried product details or purchases together with the orders they concern, and one method
 * reports failures.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;

import java.util.List;

/** The answers of the billing tasks (QuerySkuDetailTask: from 1 = purchase, 2 = price list, 3 = query again). */
public interface BaseBillingUpdateListener {
    void onPurchaseQueryProductDetailSuccess(GoogleOrder order, List<ProductDetails> details);

    void onQueryProductsDetailSuccess(int from, List<GoogleOrder> orders, List<ProductDetails> details);

    void onQueryAgainProductSuccess(String skuType, List<GoogleOrder> orders, List<Purchase> purchases);

    /**
     * Reports a failed query with the billing response code and debug message, plus a separate
     * store error code.
     */
    void onQueryProductDetailFailure(int responseCode, String debugMessage, int storeError);
}
