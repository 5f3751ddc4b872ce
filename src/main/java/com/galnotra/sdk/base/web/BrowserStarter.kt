/*
 * Opens a URL either in an external browser app or in SDKFullScreenWebActivity, recording each
 * entry point with LLog.reportTraceLog. The public entry points check their arguments and pack the
 * URL, title, orientation and header and button flags into a WebViewParams. All in-app paths end in
 * startWebView, which sends that object as the "extra_params" extra. startBrowserActivity uses an
 * external ACTION_VIEW intent only when the device reports the checked system feature and some
 * activity resolves the intent; otherwise it falls back to startUrlBySDK. The in-app paths log
 * exceptions and swallow them.
 */
package com.galnotra.sdk.base.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.galnotra.sdk.common.util.LLog

object BrowserStarter {
    private const val TAG = "BrowserStarter"
    @JvmStatic
    @JvmOverloads
    fun startBrowserActivity(
        activity: Activity?,
        url: String?,
        title: String? = "",
        orientation: Int = -1
    ) {
        LLog.reportTraceLog(
            TAG,
            "startBrowserActivity: url = $url,title=$title,ori=$orientation"
        )
        // An empty or null URL, or a null activity, ends the call after an error log, and nothing
        // is opened.
        if (TextUtils.isEmpty(url) || activity == null) {
            LLog.e("startBrowserActivity", "url=null")
            return
        }

        // With this Play feature present, prefer an external browser if one can handle the URL
        if (activity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A null result means no installed app handles the URI, so starting the intent would
            // fail; the in-app web view is used instead.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                startUrlBySDK(activity, url, title, orientation)
                LLog.e("startBrowserActivity", "activity.getPackageManager == null")
            }
        } else {
            startUrlBySDK(activity, url, title, orientation)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun startFullScreenBrowserActivity(
        activity: Activity?,
        url: String?,
        title: String? = "",
        orientation: Int = -1,
        isHideHeader: Boolean = false,
        isHideBackBtn: Boolean = false,
        isHideCloseBtn: Boolean = false
    ) {
        LLog.reportTraceLog(
            TAG,
            "startFullScreenBrowserActivity: url = ${url?.substringBefore('?')}"
        )
        // Unlike startBrowserActivity, this check lets an empty URL through to the web activity.
        if (activity == null || url == null) {
            return
        }
        try {
            WebViewParams(url).apply {
                this.title = title
                this.orientation = orientation
                // Header visibility is stored inverted, so the default isHideHeader = false gives
                // showHeader = true.
                this.showHeader = !isHideHeader
                this.showCloseBtn = !isHideCloseBtn
                this.showBackBtn = !isHideBackBtn
            }.let {
                startWebView(activity, it)
            }
        } catch (e: Exception) {
            LLog.e(TAG, "startFullScreenBrowserActivity", e)
        }
    }

    private fun startUrlBySDK(
        activity: Activity?, url: String?, title: String?,
        orientation: Int
    ) {
        LLog.reportTraceLog(
            TAG,
            "startUrlBySDK: url = $url=title=$title=orientation=$orientation"
        )
        if (activity == null || url == null) {
            return
        }
        try {
            WebViewParams(url).apply {
                this.title = title
                this.orientation = orientation
            }.let {
                startWebView(activity, it)
            }
        } catch (e: Exception) {
            LLog.e(TAG, "startUrlBySDK", e)
        }
    }

    @JvmStatic
    fun startWebView(activity: Activity?, params: WebViewParams) {
        LLog.reportTraceLog(TAG, "startWebView, params = $params")
        if (activity == null) {
            return
        }
        try {
            val intent = Intent(activity, SDKFullScreenWebActivity::class.java)
            // The params travel as a Serializable extra, so every field of WebViewParams must stay
            // serializable for the extra to be written and read back.
            intent.putExtra("extra_params", params)
            activity.startActivity(intent)
        } catch (e: Exception) {
            LLog.e(TAG, "startWebView", e)
        }
    }
}
