/*
 * Persists per-agreement consent state in one key-value store, with each fact keyed as the
 * agreement id plus a suffix. Callers compare a required version against the stored one to decide
 * whether to prompt, then record the user's answer. Recording an acceptance also tries to create
 * an install id.
 */
package com.galnotra.sdk.compliance.useragreement.internal

import android.content.Context
import com.galnotra.sdk.base.config.AndroidResConfig
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.InstallIdManager
import com.galnotra.sdk.common.util.KVStorage
import com.galnotra.sdk.common.util.LLog

internal object UserAgreementStateStore {
    private const val SUFFIX_VERSION = ".version"
    private const val SUFFIX_ACCEPT = ".accept"
    private const val SUFFIX_TIMESTAMP = ".timestamp"
    private const val SUFFIX_SDK_VERSION = ".sdk_version"

    /**
     * Created on first use, so the store is opened only when a method here first touches it.
     */
    private val storage by lazy {
        KVStorage("user_agreement.state")
    }

    private val context: Context
        get() = SDKConfig.context!!

    /** 当前 SP 文件是否有任何 key 记录（无论具体协议 id） */
    fun hasAnyRecord(): Boolean = storage.all.isNotEmpty()

    /**
     * 当前 SP 文件是否存在任一 `.accept` key 且为 true。
     * 例 KEY: `agreement_xxx.accept = true`
     */
    fun hasAnyAcceptRecord(): Boolean {
        // Only keys ending in .accept whose value is the Boolean true count; a stored false or a
        // non-Boolean value does not, and an empty store returns false at once.
        val data = storage.all
        if (data.isEmpty()) return false
        var found = false
        data.forEach { (k, v) ->
            if (!found && k.endsWith(SUFFIX_ACCEPT) && v == true) found = true
        }
        return found
    }

    fun isNewVersion(id: String, version: Long): Boolean {
        // With no stored version, the default Long.MIN_VALUE is below any other version, so an
        // unseen id is new. A stored 3 gives false for 3 and true for 4.
        val lastVersion = storage.getLong("$id$SUFFIX_VERSION", Long.MIN_VALUE)
        return lastVersion < version
    }

    fun didUserAccept(id: String, version: Long): Boolean {
        // A record of version 5 with accept true satisfies a required 4. A later decline saved as
        // version 5 overwrites both keys and makes the same check false.
        val lastVersion = storage.getLong("$id$SUFFIX_VERSION", Long.MIN_VALUE)
        val lastAccept = storage.getBoolean("$id$SUFFIX_ACCEPT", false)
        // 已记录的版本不低于要求的版本，且当时选择了同意
        return lastVersion >= version && lastAccept
    }

    fun setUserAccepted(id: String, version: Long, accepted: Boolean) {
        // Accept flag, version, time in ms and the configured SDK version name are written in one
        // edit, so a decline also advances the stored version.
        storage.edit()
            .putBoolean("$id$SUFFIX_ACCEPT", accepted)
            .putLong("$id$SUFFIX_VERSION", version)
            .putLong("$id$SUFFIX_TIMESTAMP", System.currentTimeMillis())
            .putString("$id$SUFFIX_SDK_VERSION", AndroidResConfig.getConfigValue(context, "lilith_sdk_version_name", String::class.java, null))
            .commit()

        // 仅在用户同意时尝试生成 install_id
        if (accepted) {
            // A failure here is only logged, so the consent record above stays written and the
            // caller sees no error.
            try {
                InstallIdManager.generateIfAbsent(SDKConfig.context)
            } catch (e: Throwable) {
                LLog.e("UserAgreementStateStore", "generate install_id error", e)
            }
        }
    }
}
