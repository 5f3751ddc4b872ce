package com.galnotra.payment.common.h5mall

import android.os.Bundle
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
import com.galnotra.sdk.webkit.bridge.JSBridgeContext
import com.galnotra.sdk.webkit.bridge.JSBridgeFunc
import com.galnotra.sdk.webkit.bridge.JSBridgeMsgSender
import org.json.JSONObject

/**
 * The web cashier of the H5 mall. The page reports the payment through the bridge method
 * "h5PayResult" {"success": bool, "code": int} and the result is broadcast (sendH5PayResult);
 * leaving the page without one reports a cancel (CANCELED).
 */
class H5MallActivity : SDKFullScreenWebActivity() {
    private var reported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectJSMethod("h5PayResult", object : JSBridgeFunc {
            override fun invoke(context: JSBridgeContext, params: JSONObject, msgSender: JSBridgeMsgSender?) {
                if (reported) return
                reported = true
                H5MallManager.sendH5PayResult(params.optBoolean("success"), params.optInt("code", -1))
                finish()
            }
        })
    }

    override fun onDestroy() {
        if (!reported) {
            reported = true
            H5MallManager.sendH5PayResult(false, CANCELED)
        }
        super.onDestroy()
    }

    companion object {
        const val CANCELED = -20
    }
}
