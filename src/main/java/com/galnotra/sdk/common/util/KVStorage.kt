/*
 * Wraps one named private SharedPreferences file, looked up from SDKConfig.application on every
 * access. Every call throws IllegalStateException until the SDK has its Application. Writes go
 * through the returned Editor and take effect only after commit or apply.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import android.content.SharedPreferences
import com.galnotra.sdk.base.config.SDKConfig

/** A named key-value file of the SDK (SharedPreferences of the SDK's Application). */
class KVStorage(private val name: String) {
    private val prefs: SharedPreferences
        get() = (SDKConfig.application ?: throw IllegalStateException("SDK not initialized"))
            .getSharedPreferences(name, Context.MODE_PRIVATE)

    val all: Map<String, *>
        get() = prefs.all

    fun getLong(key: String, def: Long): Long = prefs.getLong(key, def)

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun edit(): SharedPreferences.Editor = prefs.edit()
}
