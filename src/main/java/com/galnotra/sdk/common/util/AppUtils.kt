/*
 * Static helpers that read app and SDK facts from a Context's resources, assets and configuration,
 * with no shared state between them. Lookups that can miss return null or an empty string instead
 * of throwing.
 */
package com.galnotra.sdk.common.util

import android.content.Context
import android.widget.Toast
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.webkit.utils.SystemUtils
import java.util.Locale
import java.util.Properties

object AppUtils {
    @JvmStatic
    fun isPackageInstalled(context: Context?, packageName: String?): Boolean =
        SystemUtils.isPackageInstalled(context, packageName)

    @JvmStatic
    fun getInstallId(): String = InstallIdManager.get()

    /** The string resource lilith_sdk_version_name, null when absent. */
    @JvmStatic
    fun getSDKVersionName(context: Context?): String? {
        val res = context?.resources ?: return null
        // getIdentifier returns 0 when no resource has that name, which maps to null.
        val id = res.getIdentifier("lilith_sdk_version_name", "string", context.packageName)
        return if (id == 0) null else res.getString(id)
    }

    /** channel_id of assets/channel.properties, "" when absent. */
    @JvmStatic
    fun getChannelID(context: Context?): String = try {
        // The !! makes a null context throw, and the catch turns that into "", the same as a
        // missing file or key.
        context!!.assets.open("channel.properties").use { Properties().apply { load(it) } }.getProperty("channel_id", "")
    } catch (e: Exception) {
        ""
    }

    @JvmStatic
    fun getAppLocale(context: Context): Locale = context.resources.configuration.locales[0]

    /** In SDK debug mode, shows which env id and environment the SDK runs against. */
    @JvmStatic
    fun showDebugInfo(context: Context?) {
        if (context == null || !SDKConfig.isDebug()) return
        // A Toast needs a thread with a looper, so the display goes through runOnUiThread.
        runOnUiThread {
            Toast.makeText(context, "SDK debug: env=${SDKConfig.getEnvId()} ${SDKConfig.llhSDKEnvironment}", Toast.LENGTH_LONG).show()
        }
    }
}
