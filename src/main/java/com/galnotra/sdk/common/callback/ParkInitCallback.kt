package com.galnotra.sdk.common.callback

/** Told once whether the SDK configuration (parkway config, agreement) finished. */
interface ParkInitCallback {
    fun initSuccess()

    fun initFail(errorCode: String)

    /** Both outcomes as a code (0 for success) and a message. */
    fun onInitialized(code: Int, msg: String) {}
}
