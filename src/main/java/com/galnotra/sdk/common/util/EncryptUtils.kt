package com.galnotra.sdk.common.util

import java.security.MessageDigest

object EncryptUtils {
    /** Lowercase hex MD5 of the UTF-8 text. */
    @JvmStatic
    fun encryptMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
