package com.galnotra.sdk.common.constant

/** The parkway environment names ("prod", "pre", "test"); anything unknown counts as PROD. */
enum class ParkwayEnvType(val value: String) {
    PROD("prod"),
    PRE("pre"),
    TEST("test");

    companion object {
        @JvmStatic
        fun fromParkwayEnv(env: String?): ParkwayEnvType =
            values().firstOrNull { it.value.equals(env?.trim(), ignoreCase = true) } ?: PROD

        @JvmStatic
        fun isProd(env: String): Boolean = env == PROD.value
    }
}
