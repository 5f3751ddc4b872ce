package com.galnotra.sdk.base.manager

import android.app.Activity
import android.net.Uri
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.DeviceUtils
import com.tencent.captchasdk.CaptchaDialog
import com.tencent.captchasdk.param.HeimdallrCaptchaParams

/** Shows the Heimdallr captcha page of a provider (on the H5 host) in the captcha dialog. */
object HeimdallrCaptchaManager {
    interface HeimCaptchaCallback {
        /** result: the captcha id the page passed. */
        fun onSuccess(result: String)

        fun onFail(code: Int)
    }

    @JvmStatic
    fun showCaptcha(activity: Activity, providerId: String?, callback: HeimCaptchaCallback) {
        val url = Uri.parse(SDKConfig.configParams.h5HostUrl + "/heimdallr/captcha").buildUpon()
            .appendQueryParameter("provider_id", providerId)
            .appendQueryParameter("lang", DeviceUtils.getLilithLanguageCode(SDKConfig.locale)).build().toString()
        CaptchaDialog(activity, HeimdallrCaptchaParams(url)) { result ->
            val code = result.optInt("errorCode", -1)
            if (code == 0) callback.onSuccess(result.optString("captcha_id")) else callback.onFail(code)
        }.show()
    }
}
