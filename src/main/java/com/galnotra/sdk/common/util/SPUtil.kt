/*
 * Fetches the lilith_sdk_sp file from SDKConfig.application on each call, so stored values become
 * visible as soon as the Application is set.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import android.content.SharedPreferences
import com.galnotra.sdk.base.config.SDKConfig

/** The SDK's default key-value file; before the SDK has its Application, reads give the defaults and writes are dropped. */
object SPUtil {
    private const val NAME = "lilith_sdk_sp"

    private val prefs: SharedPreferences?
        get() = SDKConfig.application?.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The elvis also covers a missing file, so the result is def and never null here, despite the
     * String? type.
     */
    fun getString(key: String, def: String): String? = prefs?.getString(key, def) ?: def

    fun getBoolean(key: String, def: Boolean): Boolean = prefs?.getBoolean(key, def) ?: def

    fun getInt(key: String, def: Int): Int = prefs?.getInt(key, def) ?: def

    fun getLong(key: String, def: Long): Long = prefs?.getLong(key, def) ?: def

    fun contains(key: String): Boolean = prefs?.contains(key) ?: false

    /**
     * Picks the typed putter by runtime type. Anything else, such as a Double, is stored as its
     * toString, so put(k, 1.5) reads back only through getString, as "1.5".
     */
    fun put(key: String, value: Any) {
        val editor = prefs?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply writes to disk in the background; reads right after it already see the new value
        // in memory.
        editor.apply()
    }
}
