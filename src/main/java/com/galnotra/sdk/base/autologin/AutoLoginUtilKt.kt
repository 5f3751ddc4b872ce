/*
 * Converts the stored user map between its on-disk shape, with encrypted tokens, and its in-memory
 * shape, with readable tokens. decryptTokens works in place on the decoded objects and reports
 * whether any plaintext token was seen, which tells the loader to rewrite storage. encryptTokens
 * builds new sets of new user objects, so the cached users keep their readable tokens.
 */
@file:JvmName("AutoLoginUtilKt")

package com.galnotra.sdk.base.autologin

import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.common.util.CredentialCipher

/**
 * Decrypts every encrypted `appToken` in place. Returns `true` when at least one
 * non-empty token that looked plaintext was encountered.
 */
internal fun decryptTokens(usersByAppId: Map<String, Set<AutoLoginUser>>): Boolean {
    var hasPlaintext = false
    usersByAppId.values
        .flatten()
        .forEach { user ->
            val raw = user.appToken
            // An encrypted token is replaced by its decryption, while a plain token is left as it
            // is because it is already usable.
            if (CredentialCipher.isEncrypted(raw)) {
                // A null result means decryption failed; the stored value is kept.
                CredentialCipher.decrypt(raw)?.let { user.appToken = it }
            } else if (!raw.isNullOrEmpty()) {
                // Non-empty and not encrypted: a plaintext credential that needs rewriting.
                // Empty tokens don't force a rewrite.
                hasPlaintext = true
            }
        }
    return hasPlaintext
}

/**
 * Deep-copy `usersByAppId` with each `appToken` encrypted; a token that can't be
 * encrypted is kept as it is.
 */
internal fun encryptTokens(usersByAppId: Map<String, Set<AutoLoginUser>>): Map<String, LinkedHashSet<AutoLoginUser>> =
    usersByAppId.mapValues { (_, users) ->
        LinkedHashSet<AutoLoginUser>().apply {
            users.forEach { u ->
                val raw = u.appToken
                // Tokens that are already encrypted pass through unchanged so nothing is encrypted
                // twice, and a null result from encrypt falls back to the plain token.
                val sealed = if (CredentialCipher.isEncrypted(raw)) {
                    raw
                } else {
                    CredentialCipher.encrypt(raw) ?: raw
                }
                // Copies every field into a new object, including the QR-code flag that is set
                // outside the constructor, and never changes the source user.
                add(
                    AutoLoginUser(
                        u.appUid, sealed, u.loginType, u.name, u.lastLoginTime
                    ).also { copy -> copy.isQrCodeLogin = u.isQrCodeLogin }
                )
            }
        }
    }
