/*
 * Encrypts a UTF-8 string with AES-GCM and decrypts it back. e prepends the provider-chosen IV to
 * the output, and d splits the first 12 bytes off as that IV.
 */
package com.galnotra.sdk.common.util

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM/NoPadding with the IV the provider picks: data = iv(12) + ciphertext with its tag. */
object AESGCM {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12

    fun e(plain: String, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is given, so each call gets a fresh one from the provider; one IV reused under one
        // key would break GCM.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
    }

    fun d(data: ByteArray, key: SecretKey): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // 128 is the tag length in bits; doFinal throws AEADBadTagException when the data or key
        // does not match.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_LENGTH))
        return String(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH), Charsets.UTF_8)
    }
}
