package com.galnotra.payment.common.h5mall

/** A web-mall purchase: the product the player buys. */
data class H5MallOrderRequest(val productId: String)
