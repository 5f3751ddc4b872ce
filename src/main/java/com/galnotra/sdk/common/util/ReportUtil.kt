package com.galnotra.sdk.common.util

object ReportUtil {
    /** key1, value1, key2, value2, ... as a map; an odd last key is dropped. */
    @JvmStatic
    fun createParameterMapFromArray(vararg keyValue: String): Map<String, String> =
        keyValue.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
}
