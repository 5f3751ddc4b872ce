package com.galnotra.sdk.exception

/** Severity of a reported exception, lowest first. */
enum class LLHOfflineLogExceptionLevel {
    INFO,
    WARN,
    ERROR,
    FATAL
}
