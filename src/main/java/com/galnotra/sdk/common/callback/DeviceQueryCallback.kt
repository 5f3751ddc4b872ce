/*
 * Callback that takes a registration flag and an error code.
 */
package com.galnotra.sdk.common.callback

fun interface DeviceQueryCallback {
    fun onResult(isRegistered: Boolean, errCode: Int)
}
