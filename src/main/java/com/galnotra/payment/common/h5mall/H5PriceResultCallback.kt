package com.galnotra.payment.common.h5mall

/** The price ladder: data is the server's product list (JSON) on success, "" otherwise. */
fun interface H5PriceResultCallback {
    fun onResult(success: Boolean, code: Int, data: String)
}
