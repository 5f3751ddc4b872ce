package com.galnotra.sdk.common.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.util.Locale
import java.util.UUID

/** Device identifiers and facts the SDK reports. */
object DeviceUtils {
    private const val KEY_QUICK_LOGIN_PLAYER_ID = "quick_login_player_id"
    private val sessionId = UUID.randomUUID().toString()

    @JvmStatic
    fun getAndroidId(context: Context?): String? =
        context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }

    /**
     * The Google advertising id through Play services when the device has them (blocking, off the
     * UI thread), else "".
     */
    @JvmStatic
    fun getGoogleAdId(context: Context?): String {
        if (context == null) return ""
        return try {
            val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                .getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
            info?.javaClass?.getMethod("getId")?.invoke(info) as String? ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    /** The id reported as the device's advertising-style id: ANDROID_ID, else "". */
    @JvmStatic
    fun getDeviceId(context: Context?): String = getAndroidId(context).orEmpty()

    @JvmStatic
    fun getOSVersion(): String = Build.VERSION.RELEASE.orEmpty()

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL.orEmpty()

    /** MemTotal of /proc/meminfo in kB, 0 when unknown. */
    @JvmStatic
    fun getTotalMemorySize(): Long = readProc("/proc/meminfo", Regex("(?i)MemTotal\\s*:\\s*(\\d+)\\s*kB"))?.toLongOrNull() ?: 0L

    /** The first Hardware / model name / Processor line of /proc/cpuinfo whose value is not a bare number, "" when unknown. */
    @JvmStatic
    fun getCPUModel(): String = readProc("/proc/cpuinfo", Regex("(?i)(?:hardware|model name|processor)\\s*:\\s*(?!\\d+$)(\\S.*)")).orEmpty()

    private fun readProc(path: String, line: Regex): String? = try {
        File(path).useLines { lines -> lines.firstNotNullOfOrNull { line.matchEntire(it.trim())?.groupValues?.get(1) } }
    } catch (e: Exception) {
        null
    }

    /** The guest (quick login) player id of this install, made once and kept. */
    @JvmStatic
    @Synchronized
    fun getQuickLoginPlayerID(): String? {
        SPUtil.getString(KEY_QUICK_LOGIN_PLAYER_ID, "").takeUnless { it.isNullOrEmpty() }?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        SPUtil.put(KEY_QUICK_LOGIN_PLAYER_ID, id)
        return id
    }

    /** One id per process, to tie together the logs of one run. */
    @JvmStatic
    fun getAliLogSessionId(): String = sessionId

    /** The SDK's language code: zh-Hans / zh-Hant for Chinese, else the language (en, ja, ...). */
    @JvmStatic
    fun getLilithLanguageCode(locale: Locale): String = when {
        locale.language != "zh" -> locale.language
        locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> "zh-Hant"
        else -> "zh-Hans"
    }
}
