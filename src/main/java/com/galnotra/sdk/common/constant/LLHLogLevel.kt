package com.galnotra.sdk.common.constant

import android.util.Log

/** Lowest level the console prints; each maps to its android.util.Log priority. */
enum class LLHLogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR)
}
