package com.galnotra.sdk.base.service

/** The answer of an SDK action handled elsewhere (share, friends query, price query, ...). */
fun interface SDKRemoteCallback {
    fun onResult(success: Boolean, code: Int, data: android.os.Bundle?)
}
