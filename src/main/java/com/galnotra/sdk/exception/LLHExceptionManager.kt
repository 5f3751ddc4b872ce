package com.galnotra.sdk.exception

/** Lets the host app hear of the exceptions the SDK reports at or above registerLevel. */
object LLHExceptionManager {
    @JvmStatic
    @Volatile
    var registerLevel: LLHOfflineLogExceptionLevel = LLHOfflineLogExceptionLevel.FATAL

    @JvmStatic
    @Volatile
    var registerCallback: LLHExceptionCallback? = null
}

fun interface LLHExceptionCallback {
    fun onNotify(level: LLHOfflineLogExceptionLevel, module: String?, content: String?)
}
