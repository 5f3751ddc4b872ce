package com.galnotra.sdk.base.strategy.pay.google.model;

import java.io.Serializable;

/**
 * One product of a Google Play query or purchase: the game's order id, the store's product type
 * ("inapp" or "subs"), the store's price once queried and, after a purchase, the store's token
 * and the delivery status (0 = delivered).
 */
public class GoogleOrder implements Serializable {
    private final String productId;
    private final String productType;
    private final String orderId;
    private DisposableGoods disposableGoods;
    private String purchaseToken;
    private int lilithOrderStatus = -1;

    public GoogleOrder(String productId, String productType, String orderId) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getOrderId() {
        return orderId;
    }

    public DisposableGoods getDisposableGoods() {
        return disposableGoods;
    }

    public void setDisposableGoods(DisposableGoods disposableGoods) {
        this.disposableGoods = disposableGoods;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getLilithOrderStatus() {
        return lilithOrderStatus;
    }

    public void setLilithOrderStatus(int lilithOrderStatus) {
        this.lilithOrderStatus = lilithOrderStatus;
    }

    @Override
    public String toString() {
        return "GoogleOrder{productId=" + productId + ", type=" + productType + ", orderId=" + orderId
                + ", price=" + (disposableGoods == null ? null : disposableGoods.getFormattedPrice())
                + ", status=" + lilithOrderStatus + "}";
    }
}
