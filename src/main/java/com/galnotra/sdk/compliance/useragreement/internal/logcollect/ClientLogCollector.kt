/*
 * Sends the user's answer to the agreement to the server as a client log, so that the consent is on
 * record there as well as on the device. The log carries the app and device fields and, when
 * signing works, the sdk_timestamp and sdk_signature ClientLogSignHelper computes over them;
 * otherwise it goes without them.
 */
package com.galnotra.sdk.compliance.useragreement.internal.logcollect

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.httpkit.OkHttpDefaults
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

internal object ClientLogCollector {
    private const val TAG = "ClientLogCollector"
    const val PATH = "/v2/api/sdk/compliance/client_log"

    fun reportAgreement(id: String, version: Long, accepted: Boolean) {
        val context = SDKConfig.context
        val url = HttpsEngine.sdkUrl(PATH) ?: return
        val fields = mapOf(
            "app_id" to SDKConfig.configParams.appId,
            "app_version" to context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName },
            "install_id" to AppUtils.getInstallId(),
            "os_type" to "android",
            "pack_name" to context?.packageName,
            "sdk_version" to AppUtils.getSDKVersionName(context)
        ).filterValues { !it.isNullOrEmpty() }.mapValues { it.value!! }
        val body = JSONObject(fields).put("agreement_id", id).put("version", version).put("accept", accepted)
        ClientLogSignHelper.signOrNull(fields)?.let { (ts, sign) -> body.put("sdk_timestamp", ts).put("sdk_signature", sign) }
        val request = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpDefaults.sdkServerClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = LLog.w(TAG, "client log not sent", e)

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
