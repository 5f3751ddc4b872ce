/*
 * Looks up store product details for a set of orders and routes the outcome to a billing listener.
 * The constructor stores the order map keyed by product id, a product type, a caller mode and any
 * purchases. `run` builds one query from the map's keys and each order's product type, then sends
 * it asynchronously. The callback matches each returned product back to its map entry, collects
 * the updated orders and calls one of three listener methods chosen by mode. On a network or
 * service-unavailable code the task resubmits itself to the short-task executor, bounded by a
 * retry counter kept on the instance.
 */
package com.galnotra.sdk.base.strategy.pay.google.billing.task;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.context.SDKContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuerySkuDetailTask extends BaseTask {
    public static final String TAG = "QuerySkuDetailTask";

    /**
     * Orders keyed by product id. Its keys become the query list, and returned details are looked
     * up in it again, so the same map is read both before and after the asynchronous call.
     */
    private final Map<String, GoogleOrder> mSkuItemMap;

    /**
     * Passed on untouched, and only to the mode 3 success callback.
     */
    private final List<Purchase> mPurchasesList;

    private final String mSkuType;
    /**
     * Caller mode. Values 1, 2 and 3 each pick a different success callback and a log label in
     * fromName. Any other value still logs and reports failures, but reports no success at all.
     */
    private int mFrom;
    private final SDKContext mSDKContext;
    /**
     * Counts retries already scheduled. It lives on the instance, so a resubmitted run sees the
     * count from earlier runs. With maxTries at 1, the first transient failure resubmits and sets
     * tries to 1. The second transient failure finds 1 < 1 false and reports to the listener.
     */
    private int tries;
    private int maxTries = 1;

    public QuerySkuDetailTask(SDKContext context, BillingClient billingClient,
                              String skuType, int from,
                              Map<String, GoogleOrder> skuItemMap,
                              final List<Purchase> purchasesList,
                              final BaseBillingUpdateListener listener) {
        super(billingClient, listener);
        LLog.d(TAG, "init");
        this.mSDKContext = context;
        tries = 0;
        this.mSkuType = skuType;
        this.mFrom = from;
        this.mSkuItemMap = skuItemMap;
        this.mPurchasesList = purchasesList;
    }

    @Override
    public void run() {
        try {
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
            // A null or empty map does not stop the run: the query is still sent with an empty
            // product list.
            if (mSkuItemMap != null && !mSkuItemMap.isEmpty()) {
                for (String key : mSkuItemMap.keySet()) {
                    // Each value must be non-null here. A null value throws on getProductType, the
                    // catch at the end of run logs it, and no listener callback fires.
                    GoogleOrder item = mSkuItemMap.get(key);
                    QueryProductDetailsParams.Product param = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(key)
                            .setProductType(item.getProductType())
                            .build();
                    skuList.add(param);
                }
            }
            // The listener is checked after the list is built but before any query, so without a
            // listener nothing is sent.
            if (mListener == null) {
                LLog.re(TAG, "QuerySkuDetailTask mListener is null");
                return;
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(skuList)
                            .build();
            // With no billing client the run ends with no query and no callback.
            if (mBillingClient != null) {
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                                List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();

                                // Success needs both an OK code and at least one returned product.
                                // An OK code with an empty list falls into the failure branch,
                                // where resolveStoreErrorCode reads the first unfetched product's
                                // status.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK  && !skuDetailsList.isEmpty()){
                                    // The sub, state and order fields stay blank on success so
                                    // that success and failure log lines share one layout.
                                    logStore("STORE_CB src=google.query." + fromName()
                                            + " code=" + billingResult.getResponseCode()
                                            + " sub=" + " state=" + " order=" + " product=" + productIdsOf(skuDetailsList)
                                            + " msg=" + billingResult.getDebugMessage());
                                    ArrayList<GoogleOrder> list = new ArrayList<>();
                                    for (ProductDetails skuDetails : skuDetailsList) {
                                        String productId = skuDetails.getProductId();
                                        String productType = skuDetails.getProductType();
                                        // Details whose id is missing from the map, or whose map
                                        // value is null, are logged and skipped. So list can be
                                        // shorter than the returned details.
                                        if (mSkuItemMap != null && mSkuItemMap.containsKey(productId)) {
                                            GoogleOrder product = mSkuItemMap.get(productId);
                                            if (product != null) {
                                                GooglePayUtils.updateGoogleDetailList(mSkuType, mFrom, productId, productType, product, skuDetails, list);
                                            } else {
                                                LLog.re(TAG, "mSkuItemMap productId("
                                                        + productId +
                                                        ")value is null");
                                            }
                                        } else {
                                            LLog.re(TAG, "mSkuItemMap not contains this productId("
                                                    + productId +
                                                    ")or mSkuItemMap is null = " +
                                                    (mSkuItemMap == null ? "True" : "False")
                                            );
                                        }
                                    }
                                    // Purchase mode passes only the first updated order, or null
                                    // when none matched, together with all returned details.
                                    if (mFrom == 1) {
                                        if (!list.isEmpty()) {
                                            mListener.onPurchaseQueryProductDetailSuccess(list.get(0),skuDetailsList);
                                        } else {
                                            mListener.onPurchaseQueryProductDetailSuccess(null,skuDetailsList);
                                        }
                                    }
                                    if (mFrom == 2) {
                                        mListener.onQueryProductsDetailSuccess(mFrom, list, skuDetailsList);
                                    }
                                    // Mode 3 passes the purchases given to the constructor instead
                                    // of the raw product details.
                                    if (mFrom == 3) {
                                        mListener.onQueryAgainProductSuccess(mSkuType, list, mPurchasesList);
                                    }
                                } else {
                                    List<UnfetchedProduct> unfetchedProducts = queryProductDetailsResult.getUnfetchedProductList();
                                    int storeError =
                                            resolveStoreErrorCode(billingResult.getResponseCode(), unfetchedProducts);
                                    logStore("STORE_CB src=google.query." + fromName()
                                            + " code=" + billingResult.getResponseCode()
                                            + " sub=" + storeError
                                            + " state=" + " order=" + " product=" + describeUnfetched(unfetchedProducts)
                                            + " msg=" + billingResult.getDebugMessage());
                                    // Only these two transient codes are retried. Every other
                                    // code, including OK with no products, is reported as a
                                    // failure at once.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR
                                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                        // Without a context there is no executor, so the failure
                                        // is reported even on the first attempt.
                                        if (tries < maxTries && mSDKContext != null) {
                                            LLog.d(TAG, "retry");
                                            // The same instance is resubmitted, so it rebuilds the
                                            // query from the same map and keeps its retry count.
                                            // The listener hears nothing until that later run's
                                            // callback.
                                            mSDKContext.getThreadManager().getShortTaskExecutor().execute(QuerySkuDetailTask.this);
                                            tries++;
                                        } else {
                                            mListener.onQueryProductDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage(), storeError);
                                        }
                                    } else {
                                        mListener.onQueryProductDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage(), storeError);
                                    }
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Only exceptions thrown within run itself, while building or sending the query, land
            // here. They are logged, and the listener is not told.
            LLog.e(TAG, "QuerySkuDetailTask run error ", e);
        }
    }

    /**
     * Store CB 结构化诊断，以 INFO 级别输出。
     */
    private static void logStore(String body) {
        // Throwables from logging are swallowed, so a diagnostic line cannot break the callback
        // flow.
        try {
            LLog.i(TAG, body);
        } catch (Throwable ignored) { }
    }

    /**
     * responseCode 非 OK 时直接返回；否则取 unfetched[0].getStatusCode()，没有则为 0。
     */
    public static int resolveStoreErrorCode(int responseCode, List<UnfetchedProduct> unfetched) {
        // Example: a NETWORK_ERROR code comes back unchanged. OK with an unfetched list whose
        // first entry has status s gives s. OK with a null or empty unfetched list gives 0.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            return responseCode;
        }
        if (unfetched != null && !unfetched.isEmpty() && unfetched.get(0) != null) {
            return unfetched.get(0).getStatusCode();
        }
        return 0;
    }

    private String fromName() {
        // Unknown modes print as their number, so mode 5 gives "5".
        return mFrom == 1 ? "purchase"
                : mFrom == 2 ? "item"
                : mFrom == 3 ? "again" : String.valueOf(mFrom);
    }

    private static String productIdsOf(List<ProductDetails> skuDetailsList) {
        // Each id is followed by a space, so ids a and b give "[a b ]". The list must be non-null,
        // which holds because the only caller is the non-empty success branch.
        StringBuilder sb = new StringBuilder("[");
        for (ProductDetails sd : skuDetailsList) {
            sb.append(sd.getProductId()).append(' ');
        }
        return sb.append(']').toString();
    }

    private static String describeUnfetched(List<UnfetchedProduct> unfetched) {
        // Null entries are skipped. Each remaining entry is written as id:status, so one unfetched
        // product a with status s gives "[a:s ]".
        if (unfetched == null || unfetched.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (UnfetchedProduct uf : unfetched) {
            if (uf == null) {
                continue;
            }
            sb.append(uf.getProductId()).append(':')
              .append(uf.getStatusCode()).append(' ');
        }
        return sb.append(']').toString();
    }
}
