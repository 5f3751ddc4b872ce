package com.galnotra.sdk.base.crypto

import com.galnotra.sdk.base.config.SDKConfig
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs request texts for the SDK server: HMAC-SHA256 (hex) keyed with the app id, which the
 * server checks the same way. Without an app id nothing can be signed (code -1).
 */
object LLHCrypto {
    class SignResult(val code: Int, val signature: String?, val msg: String?)

    @JvmStatic
    fun generateCryptoSignature(source: String): SignResult? {
        val key = SDKConfig.configParams.appId
        if (key.isNullOrEmpty()) return SignResult(-1, null, "no app id")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        val sign = mac.doFinal(source.toByteArray()).joinToString("") { "%02x".format(it) }
        return SignResult(0, sign, null)
    }
}
