/*
 * Works out whether the activity's display has a notch and reports a height to a listener: the
 * status bar height if it does, and 0 if not or on an error. On Android P and later it decides
 * from the first window insets delivered to the decor view, so the result comes later, inside a
 * callback. On older versions it runs a manufacturer-specific probe chosen from the lowercased
 * Build.MANUFACTURER and answers at once. The probes use reflection, a system property or a
 * package-manager feature.
 */
package com.galnotra.sdk.common.util

import android.app.Activity
import android.os.Build
import java.util.Locale

/**
 * 刘海屏检测：有刘海时回调状态栏高度，否则回调 0。
 */
object NotchUtils {

    /**
     * Shared by all calls; it is true until the first insets callback after the latest
     * doHandleNotch, so only that first callback reports a result.
     */
    private var waitingForFirstInsets = true

    /**
     * 通过 [listener] 回调刘海屏高度
     * @param listener
     */
    @JvmStatic
    fun doHandleNotch(activity: Activity, listener: OnNotchResultListener) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                waitingForFirstInsets = true
                // A view holds one such listener, so each call replaces any listener set before on
                // this decor view.
                activity.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                    if (waitingForFirstInsets) { // 用来记录setOnApplyWindowInsetsListener()只执行了一次
                        waitingForFirstInsets = false
                        // The height reported is the status bar height, not the size of the
                        // cutout.
                        if (insets.displayCutout != null) { // 有刘海
                            listener.setNotchResult(getStatusBarHeight(activity))
                        } else { // 默认情况
                            listener.setNotchResult(0)
                        }
                        // Both branches hand the insets on to the view's default handling and
                        // return its result, so layout still receives them.
                        v.onApplyWindowInsets(insets)
                    } else {
                        v.onApplyWindowInsets(insets)
                    }

                }
            } else {
                // A null or empty manufacturer reports 0.
                if (Build.MANUFACTURER?.isNotEmpty() == true) {
                    var manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
                    LLog.d("lilith_notch", "branch is $this")
                    // If a manufacturer name matches but its probe returns false, evaluation moves
                    // on to the remaining branches and ends in else with 0.
                    when {
                        manufacturer.contains("huawei") && hasNotchAtHuawei(activity) -> {
                            listener.setNotchResult(getStatusBarHeight(activity))
                            return
                        }

                        manufacturer.contains("xiaomi") && hasNotchXM(activity) -> {
                            listener.setNotchResult(getStatusBarHeight(activity))
                            return
                        }

                        manufacturer.contains("oppo") && hasNotchOPPO(activity) -> {
                            listener.setNotchResult(getStatusBarHeight(activity))
                            return
                        }

                        manufacturer.contains("vivo") && hasNotchAtVivo() -> {
                            listener.setNotchResult(getStatusBarHeight(activity))
                            return
                        }

                        else -> {
                            listener.setNotchResult(0)
                            return
                        }
                    }
                } else {
                    listener.setNotchResult(0)
                    return
                }
            }
        } catch (e: Exception) {
            LLog.e("lilith_notch", e.message)
            e.printStackTrace()
            listener.setNotchResult(0)
        }
    }

    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        return try {
            var result = 0
            // Reads the framework dimen status_bar_height in pixels; a missing resource id, a null
            // context or resources, or an exception all give 0.
            val resourceId = activity.applicationContext?.resources?.getIdentifier(
                "status_bar_height",
                "dimen",
                "android"
            ) ?: 0
            if (resourceId > 0) {
                result += activity.applicationContext?.resources?.getDimensionPixelSize(resourceId)
                    ?: 0
            }
            result
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * 华为刘海屏判断.
     */
    fun hasNotchAtHuawei(activity: Activity): Boolean {
        return try {
            val cl = activity.classLoader
            // If the class or method does not exist, an exception is thrown and the result is
            // false.
            val hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val get = hwNotchSizeUtil.getMethod("hasNotchInScreen")
            LLog.d("lilith_notch", "hw notch ${get.invoke(hwNotchSizeUtil) as Boolean}")
            get.invoke(hwNotchSizeUtil) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Vivo
     */
    fun hasNotchAtVivo(): Boolean {
        return try {
            val cl = Class.forName("android.util.FtFeature")
            val get = cl.getMethod("isFeatureSupport", Int::class.javaPrimitiveType)
            // Calls a static feature query with a fixed flag; any reflection failure gives false.
            get.invoke(cl, 0x00000020) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * OPPO
     */
    private fun hasNotchOPPO(context: Activity): Boolean {
        return try {
            // True only when the package manager reports this system feature.
            context.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 小米刘海屏判断.
     */
    fun hasNotchXM(activity: Activity): Boolean {
        var ret = 0
        try {
            val cl = activity.classLoader
            // Reads an integer system property through reflection on android.os.SystemProperties,
            // with 0 as the default.
            val SystemProperties = cl.loadClass("android.os.SystemProperties")
            //参数类型
            val paramTypes = arrayOfNulls<Class<*>>(2)
            paramTypes[0] = String::class.java
            paramTypes[1] = Int::class.javaPrimitiveType
            val get = SystemProperties.getMethod("getInt", *paramTypes)
            //参数
            val params = arrayOfNulls<Any>(2)
            params[0] = "ro.miui.notch"
            params[1] = 0
            ret = get.invoke(SystemProperties, *params) as Int
            LLog.d("lilith_notch", "xm notch $ret")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only a property value of exactly 1 counts as a notch; a failed read leaves ret at 0.
        return ret == 1
    }

    /**
     * Receives either the status bar height in pixels or 0. On Android P and later the call comes
     * from the insets callback instead of from inside doHandleNotch.
     */
    interface OnNotchResultListener {
        /**
         * 参数就是刘海屏高度
         */
        fun setNotchResult(height: Int)

    }
}
