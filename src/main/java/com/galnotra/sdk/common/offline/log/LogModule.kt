package com.galnotra.sdk.common.offline.log

/** Modules that write to the offline log; value is their tag. */
enum class LogModule(val value: String) {
    LOG("log")
}
