package com.galnotra.sdk.base.sls

import android.os.Bundle
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.base.network.JsonResponse
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.sls.RefreshType

/**
 * Fetches the upload token of the log service (SLS) from the SDK server, without waiting, and keeps
 * the answer's data in SDKConfig.slsInfo.
 */
object SlsTokenApi {
    private const val TAG = "SlsTokenApi"
    const val PATH = "/api/park/sdk/sls/token"

    @JvmStatic
    fun getSlsToken(type: RefreshType) {
        val params = HttpsEngine.getInstance().requestParamsWrapper.wrapRequestParams(mapOf("refresh_type" to type.value))
        HttpsEngine.getInstance().postJson(PATH, params, null, object : HttpsEngine.HttpRequestListener {
            override fun onSuccess(errCode: Int, originalJSON: String?, extra: Bundle?) {
                val response = JsonResponse.parseData(PATH, originalJSON)
                if (response != null && response.isSuccess && response.data != null) {
                    SDKConfig.setSlsInfo(response.data.toString())
                } else {
                    LLog.w(TAG, "getSlsToken failed: $response")
                }
            }

            override fun onFail(errCode: Int, e: Exception?, extra: Bundle?) {
                LLog.w(TAG, "getSlsToken failed: $errCode $e")
            }
        })
    }
}
