/*
 * Helpers for Google Play orders. One copies store pricing onto an order and collects the priced
 * orders; the others test a list for content and turn orders into Gson JSON. The JSON carries
 * product id, order id, type and delivery status, but not the price or the purchase token.
 */
package com.galnotra.sdk.base.strategy.pay.google.util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GooglePayUtils {

    /**
     * Prices the order from the store's details (the one-time offer, or the first pricing phase of
     * a subscription's first offer) and adds it to out; details without an offer add nothing.
     */
    public static void updateGoogleDetailList(String skuType, int from, String productId, String productType,
                                              GoogleOrder order, ProductDetails details, ArrayList<GoogleOrder> out) {
        // Stays null when no usable offer exists, and that is how such orders are left out of out.
        DisposableGoods goods = null;
        // Any type other than subs, including null, takes the one-time-offer branch.
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            // Both emptiness checks are needed because get(0) on an empty offer list or an empty
            // phase list would throw.
            if (offers != null && !offers.isEmpty()
                    && !offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
                goods = new DisposableGoods(productId, phase.getFormattedPrice(), phase.getPriceAmountMicros(),
                        phase.getPriceCurrencyCode());
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                goods = new DisposableGoods(productId, offer.getFormattedPrice(), offer.getPriceAmountMicros(),
                        offer.getPriceCurrencyCode());
            }
        }
        if (goods != null) {
            // The order is changed in place, so the caller's object carries the price as well as
            // the copy of the reference added to out.
            order.setDisposableGoods(goods);
            out.add(order);
        }
    }

    public static boolean isNotEmpty(List<GoogleOrder> orders) {
        return orders != null && !orders.isEmpty();
    }

    public static JsonObject getGoogleOrderJsonObject(GoogleOrder order) {
        JsonObject json = new JsonObject();
        json.addProperty("product_id", order.getProductId());
        json.addProperty("order_id", order.getOrderId());
        json.addProperty("product_type", order.getProductType());
        json.addProperty("status", order.getLilithOrderStatus());
        return json;
    }

    /**
     * An empty list gives "[]". A null list throws NullPointerException in the loop, unlike
     * isNotEmpty, which accepts null.
     */
    public static String getOrderListJsonArray(List<GoogleOrder> orders) {
        JsonArray array = new JsonArray();
        for (GoogleOrder order : orders) {
            array.add(getGoogleOrderJsonObject(order));
        }
        return array.toString();
    }
}
