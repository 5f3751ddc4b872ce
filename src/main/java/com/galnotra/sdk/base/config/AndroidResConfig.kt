package com.galnotra.sdk.base.config

import android.content.Context

/** Reads the SDK's settings from the app's assets and from resources looked up by name. */
object AndroidResConfig {

    /** The asset's text, or null when it is missing or unreadable. */
    @JvmStatic
    fun readContentFromAsset(context: Context, fileName: String): String? = try {
        context.assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        null
    }

    /** The bool, integer or string resource named key (the type follows defValue), else defValue. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> getConfigValue(context: Context?, key: String, defValue: T): T? =
        getConfigValue(context, key, ((defValue as Any?)?.javaClass ?: String::class.java) as Class<T>, defValue)

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> getConfigValue(context: Context?, key: String, clazz: Class<T>, defValue: T?): T? {
        val res = context?.resources ?: return defValue
        val type = when (clazz) {
            java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> "bool"
            java.lang.Integer::class.java, java.lang.Integer.TYPE -> "integer"
            else -> "string"
        }
        val id = res.getIdentifier(key, type, context.packageName)
        if (id == 0) return defValue
        return try {
            when (type) {
                "bool" -> res.getBoolean(id)
                "integer" -> res.getInteger(id)
                else -> res.getString(id)
            } as T
        } catch (e: Exception) {
            defValue
        }
    }
}
