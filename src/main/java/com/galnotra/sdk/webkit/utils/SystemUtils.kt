/*
 * Wraps Android system services in static helpers for package lookup, vibration, clipboard read
 * and write, and the device name. Each method is independent and holds no state, and it takes its
 * Context from the caller. A failure becomes a neutral result (false, an empty string, or no
 * action) instead of an exception, so callers need no error handling.
 */
package com.galnotra.sdk.webkit.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

object SystemUtils {

    /**
     * Returns true only when getPackageInfo gives a non-null result. A null name returns false at
     * once. A null context leaves packageInfo null, so the result is also false. The exception
     * thrown for an absent package is logged and mapped to false.
     */
    @JvmStatic
    fun isPackageInstalled(context: Context?, packageName: String?): Boolean {
        if (packageName == null) {
            return false
        }
        var packageInfo: PackageInfo? = null
        try {
            // 获取包管理器
            val packageManager = context?.packageManager
            // 尝试获取指定包的包信息
            packageInfo = packageManager?.getPackageInfo(packageName, 0)

        } catch (e: Exception) {
            Log.d("SystemUtils", "$packageName isPackageInstalled: false ${e.message}")
            return false
        }
        return packageInfo != null
    }

    /**
     * Picks the API by SDK level: from S it uses VibratorManager's default vibrator, from O a
     * Vibrator with a VibrationEffect, and below O the legacy millisecond overload. Every path
     * vibrates for 1000 ms, and the effect paths use amplitude 100 on the 1–255 scale. If the
     * service is missing, the nullable call chain skips the vibration.
     */
    @JvmStatic
    fun vibrate(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibratorManager?.defaultVibrator?.run {
                vibrate(VibrationEffect.createOneShot(1000, 100))
            }
        } else {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(1000, 100))
            } else {
                vibrator?.vibrate(1000)
            }
        }
    }

    /**
     * Reads only the first item of the primary clip and returns its text as a String. An empty
     * string comes back when the service is not a ClipboardManager, when there is no primary clip,
     * when the item has no text, or when any exception is thrown.
     */
    @JvmStatic
    fun getClipboardData(context: Context): String {
        try {
            val clipboardService = context.getSystemService(Context.CLIPBOARD_SERVICE)
            var clipboard: ClipboardManager? = null
            if (clipboardService is ClipboardManager) {
                clipboard = clipboardService
            }
            // 检查剪贴板是否有数据
            if (clipboard?.hasPrimaryClip() == true) {
                val clipData = clipboard.primaryClip
                val item = clipData?.getItemAt(0)
                return item?.text?.toString() ?: ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Replaces the primary clip with a plain-text clip labelled "text". A null text is handed to
     * ClipData unchanged. A service that is not a ClipboardManager leaves the clipboard untouched.
     */
    @JvmStatic
    fun setClipboardData(context: Context, text: String?) {
        try {
            var clipboardService = context.getSystemService(Context.CLIPBOARD_SERVICE)
            var clipboard: ClipboardManager? = null
            if (clipboardService is ClipboardManager) {
                clipboard = clipboardService
            }
            clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns Build.DEVICE, with an empty string as the fallback if reading it throws.
     */
    @JvmStatic
    fun getUserDeviceName(): String {
        try {
            return Build.DEVICE
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
