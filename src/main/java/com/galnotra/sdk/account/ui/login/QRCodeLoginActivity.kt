/*
 * Runs QR-code login in a full-screen, transparent web page whose URL is built from the configured
 * H5 host and the current language. The page reports its outcome through the setQrcodeResult JS
 * bridge method, which stores it in mQRCodeResult. When the activity is destroyed, the callback
 * carried by the launching intent receives either that result as a success or error -6 as a
 * cancel, so every way of leaving the page ends with one report.
 */
package com.galnotra.sdk.account.ui.login

import android.os.Bundle
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import com.kanyun.kace.AndroidExtensions
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
import com.galnotra.sdk.base.web.WebViewParams
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.getUnitCallback
import com.galnotra.sdk.webkit.bridge.JSBridgeContext
import com.galnotra.sdk.webkit.bridge.JSBridgeFunc
import com.galnotra.sdk.webkit.bridge.JSBridgeMsgSender
import org.json.JSONObject

class QRCodeLoginActivity : SDKFullScreenWebActivity(), AndroidExtensions {
    private val TAG = "QRCodeLoginActivity"
    private var mQRCodeResult: QRCodeResult? = null

    override fun overrideLaunchParams(params: WebViewParams): WebViewParams {
        // The language code is the only query parameter appended to the modal path.
        val qrCodeModalUrl = SDKConfig.configParams.h5HostUrl +
                "/qrCodeModal?" +
                "lang=" + DeviceUtils.getLilithLanguageCode(SDKConfig.locale)
        LLog.d(TAG, "overrideLaunchParams: $qrCodeModalUrl")
        // The header, progress bar and close button are hidden and both backgrounds are fully
        // transparent, leaving the page to draw its own modal, with only a loading view shown.
        return webParams.copy(qrCodeModalUrl).apply {
            showHeader = false
            showProgress = false
            showLoading = true
            showCloseBtn = false
            bgHeader = "#00000000"
            bgWebView = "#00000000"
        }
    }

    override fun onPageStarted(url: String) {
        super.onPageStarted(url)

        // Registered on every page start so each load has the method; a later call overwrites
        // mQRCodeResult, so the last reported result wins.
        injectJSMethod("setQrcodeResult", object : JSBridgeFunc {
            override fun invoke(context: JSBridgeContext, params: JSONObject, msgSender: JSBridgeMsgSender?) {
                // Missing fields fall back to an empty token, zero ids and false instead of
                // failing.
                val deviceToken = params.optString("deviceToken", "")
                val appId = params.optLong("appId", 0L)
                val appUid = params.optLong("appUid", 0L)
                val rememberToken = params.optBoolean("rememberToken", false)
                // The device token is masked before it is logged.
                LLog.d(
                    TAG,
                    "jsbridge setQrcodeResult: appId = $appId, appUid = $appUid, deviceToken = ${LLog.mask(
                        deviceToken
                    )}, rememberToken = $rememberToken"
                )
                mQRCodeResult = QRCodeResult(deviceToken, appId, appUid, rememberToken)
            }
        })
    }

    override fun onPageFinished(url: String) {
        super.onPageFinished(url)
        // The web view is revealed only when a page finishes without the error flag set.
        if (!receiveErr) {
            webView?.isInvisible = false
        }
    }

    override fun handleRefresh() {
        super.handleRefresh()
        // Refreshing hides the web view completely until onPageFinished makes it visible again.
        webView?.isGone = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance has lost mQRCodeResult, so it finishes at once and onDestroy reports
        // the cancel error.
        if (savedInstanceState != null) {
            LLog.w(TAG, "onCreate: savedInstanceState not null, set Cancel result")
            finish()
        }
    }

    override fun onDestroy() {
        // Nothing is reported when the intent carries no callback; the callback is completed
        // before super.onDestroy runs.
        intent.getUnitCallback()?.also { cb ->
            mQRCodeResult?.also {
                cb.onComplete(
                    CallResult.Success(it)
                )
            } ?: cb.onComplete(
                CallResult.Error(-6, "qrcode login canceled.", Unit)
            )
        }
        super.onDestroy()
    }
}
