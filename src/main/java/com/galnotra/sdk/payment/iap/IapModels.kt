package com.galnotra.sdk.payment.iap

/** A store product and its price, as an IAP service reports it. */
data class IapProductDetail(val productId: String, val productType: IapProductType, val formattedPrice: String)

/** What an IAP service is asked to buy: the product and the game's order. */
data class IapPurchaseRequest(val productId: String, val productType: IapProductType, val orderId: String)

/** A purchase's outcome. */
data class IapPayResult(val orderId: String, val productId: String, val purchaseToken: String?)
