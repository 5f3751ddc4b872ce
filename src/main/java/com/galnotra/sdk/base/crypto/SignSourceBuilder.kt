/*
 * Builds the JSON text that gets signed: non-blank fields in ascending key order, then the
 * timestamp as a number and is_prod. For example, {b:"2", a:"1", c:""} with 100 and true gives
 * {"a":"1","b":"2","sdk_timestamp":100,"is_prod":true}.
 */
package com.galnotra.sdk.base.crypto

import org.json.JSONObject

/**
 * 待签字段 JSON 组装。
 * - 使用 JSONObject.put，已自带 JSON 转义；
 * - 平铺字段按 key 升序写入；
 * - sdk_timestamp 与 is_prod 作为顶级 key 追加。
 */
object SignSourceBuilder {

    private const val KEY_TIMESTAMP = "sdk_timestamp"
    private const val KEY_IS_PROD = "is_prod"

    fun build(
        fields: Map<String, String?>,
        timestamp: Long,
        isProd: Boolean
    ): String {
        val root = JSONObject()
        val sortedFields = fields.toSortedMap()

        for ((k, v) in sortedFields) {
            if (v.isNullOrBlank()) continue // 空字段不进签名源
            root.put(k, v)
        }

        // Put last, so a field named sdk_timestamp or is_prod is overwritten.
        root.put(KEY_TIMESTAMP, timestamp)
        root.put(KEY_IS_PROD, isProd)
        return root.toString()
    }
}
