package com.galnotra.sdk.payment.iap

/** A store product's kind, with the store's name for it. */
enum class IapProductType(val value: String) {
    INAPP("inapp"),
    SUBS("subs"),
}
