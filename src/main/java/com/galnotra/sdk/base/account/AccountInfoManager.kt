/*
 * Fetches account details for a remembered user from the first configured SDK host, posting a form
 * with the app id, the user's app uid and token, and the search type. The parameters pass through
 * the shared request wrapper before being encoded as form fields. The call is queued
 * asynchronously on a lazily built client, so the result reaches the caller only through the
 * callback wrapper, never as a return value.
 */
package com.galnotra.sdk.base.account

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.httpkit.OkHttpDefaults
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal object AccountInfoManager {

    private const val TAG = "AccountInfoManager"
    private const val USER_DETAIL = "/v2/api/sdk/account/user"
    private const val USER_ERROR = 90000001

    /**
     * Built on first use and then reused, so every lookup shares one client.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpDefaults.defaultClient() }

    fun getAccountInfo(autoLoginUser: AutoLoginUser, type: AccountSearchType, callback: AccountInfoCallback) {
        // Uses only the first host and needs at least one to be configured; resolve with a leading
        // slash replaces any path on the host with the fixed endpoint.
        val url = "${SDKConfig.configParams.sdkHostList[0].toHttpUrl().resolve(USER_DETAIL)}"
        val arg = mapOf(
            "app_id" to SDKConfig.configParams.appId,
            "app_uid" to autoLoginUser.appUid.toString(),
            "app_token" to autoLoginUser.appToken,
            "type" to type.type
        )
        // The form is built from the wrapped map returned here, not from arg directly.
        HttpsEngine.getInstance().requestParamsWrapper.wrapRequestParams(arg).let {
            val formBody =
                FormBody.Builder().apply { addAll(it) }
                    .build()
            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()

            okHttpClient.newCall(request).enqueue(AccountInfoResponseCallback(callback))
        }
    }

    /**
     * Each entry becomes a form field through toString, so a value that is not a string, such as
     * the numeric uid, is sent as its text form.
     */
    private fun FormBody.Builder.addAll(arg: Map<String, Any>): FormBody.Builder = this.also {
        arg.forEach { (key, value) ->
            add(key, value.toString())
        }
    }
}
