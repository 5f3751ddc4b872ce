package com.galnotra.sdk.sls

/** Why the SLS (log service) token is fetched: at start (active). */
enum class RefreshType(val value: String) {
    ACTIVE_REFRESH("active"),
}
