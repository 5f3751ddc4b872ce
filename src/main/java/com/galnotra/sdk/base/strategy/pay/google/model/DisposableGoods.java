/*
 * Immutable price record for one product; GooglePayUtils builds it either from a one-time offer or
 * from a subscription pricing phase and attaches it to a GoogleOrder.
 */
package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;

/** A store product as the store prices it. */
public class DisposableGoods implements Serializable {
    private final String productId;
    private final String formattedPrice;
    /**
     * Price in micro-units of the currency, where one unit is 1,000,000, so 4,990,000 means 4.99
     * in priceCurrencyCode.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public DisposableGoods(String productId, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
