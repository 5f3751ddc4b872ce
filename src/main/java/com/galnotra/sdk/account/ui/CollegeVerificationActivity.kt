/*
 * The college-student verification page (H5). The page reports its outcome through the JS bridge
 * method setVerifyResult ({"success": bool, "code": int}); when the page closes, the callback of
 * the launching intent gets success, the page's error code, or the cancel error.
 */
package com.galnotra.sdk.account.ui

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
import com.galnotra.sdk.base.web.WebViewParams
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.getUnitCallback
import com.galnotra.sdk.webkit.bridge.JSBridgeContext
import com.galnotra.sdk.webkit.bridge.JSBridgeFunc
import com.galnotra.sdk.webkit.bridge.JSBridgeMsgSender
import org.json.JSONObject

class CollegeVerificationActivity : SDKFullScreenWebActivity() {
    private var result: CallResult<Unit, Unit> = CallResult.Error(ERR_CANCELLED, "college verification canceled", Unit)

    /** Without a page given, the SDK's own verification page. */
    override fun overrideLaunchParams(params: WebViewParams): WebViewParams =
        if (params.url.isNotEmpty()) params else params.copy(SDKConfig.getConfigParams().getH5HostUrl() + "/collegeVerification")

    override fun onPageStarted(url: String) {
        super.onPageStarted(url)
        injectJSMethod("setVerifyResult", object : JSBridgeFunc {
            override fun invoke(context: JSBridgeContext, params: JSONObject, msgSender: JSBridgeMsgSender?) {
                result = if (params.optBoolean("success")) CallResult.Success(Unit)
                else CallResult.Error(params.optInt("code", ERR_CANCELLED), "college verification failed", Unit)
            }
        })
    }

    override fun onDestroy() {
        intent.getUnitCallback()?.onComplete(result)
        super.onDestroy()
    }

    companion object {
        const val ERR_CANCELLED = 10020015
    }
}
