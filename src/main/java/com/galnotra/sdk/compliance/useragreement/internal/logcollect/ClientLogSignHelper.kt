/*
 * Builds JSON from a fixed whitelist of request fields plus a seconds timestamp and an environment
 * flag, then signs it with LLHCrypto. It returns the timestamp together with the signature so the
 * caller can send both. Every failure path yields null.
 */
package com.galnotra.sdk.compliance.useragreement.internal.logcollect

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.crypto.LLHCrypto
import com.galnotra.sdk.common.util.LLog
import org.json.JSONObject

/**
 * 客户端上报签名辅助：对指定的字段子集调用 LLHCrypto.generateCryptoSignature 生成签名。
 *
 * 失败时返回 null，调用方据此降级为不带校验字段的基础请求。
 */
internal object ClientLogSignHelper {

    /**
     * When set, signOrNull returns null before any signing, which exercises the caller's unsigned
     * path.
     */
    @JvmStatic
    var forceFailForTest: Boolean = false

    private const val TAG = "ClientLogCollector"
    private const val KEY_TIMESTAMP = "sdk_timestamp"
    private const val KEY_IS_PROD = "is_prod"

    /** 参与签名的字段白名单。 */
    private val SIGN_FIELD_WHITELIST = listOf(
        "app_id", "app_version", "install_id", "os_type",
        "pack_name", "sdk_version"
    )

    /**
     * 同步生成签名。
     *
     * @return Pair(sdk_timestamp, sign) 或 null（签名失败，调用方应走 fallback）
     */
    fun signOrNull(verifyFields: Map<String, String>): Pair<Long, String>? {
        return try {
            if (forceFailForTest) {
                LLog.w(TAG, "sign failed, fallback base request (forced)")
                return null
            }
            // Seconds rather than milliseconds, so 12345 ms becomes 12. The same value goes into
            // the signed JSON and the returned pair, so the two always match.
            val ts = System.currentTimeMillis() / 1000
            val jsonStr = buildSignInputJson(verifyFields, ts)
            val result = LLHCrypto.generateCryptoSignature(jsonStr)
            val signature = result?.signature
            // A null result, a nonzero code, or a null or empty signature all count as failure.
            if (result == null || result.code != 0 || signature.isNullOrEmpty()) {
                LLog.w(
                    TAG,
                    "sign failed, fallback base request: code=${result?.code}, msg=${result?.msg}"
                )
                null
            } else {
                Pair(ts, signature)
            }
        } catch (e: Throwable) {
            LLog.w(TAG, "sign failed, fallback base request (exception)", e)
            null
        }
    }

    private fun buildSignInputJson(fields: Map<String, String>, ts: Long): String {
        val j = JSONObject()
        // Keys outside the whitelist are ignored and null or blank values are left out, so extra
        // or empty map entries never change the signed input.
        for (key in SIGN_FIELD_WHITELIST) {
            val v = fields[key]
            if (!v.isNullOrBlank()) j.put(key, v)
        }
        j.put(KEY_TIMESTAMP, ts)
        // True whenever SDKConfig.isDebug() is false.
        j.put(KEY_IS_PROD, !SDKConfig.isDebug())
        return j.toString()
    }
}
