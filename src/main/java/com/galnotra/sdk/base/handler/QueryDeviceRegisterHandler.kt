/*
 * Asks the server whether this install is bound, using the response field is_binded, and reports
 * the answer through DeviceQueryCallback. queryDeviceIsRegister gathers public parameters from
 * AppUtils, DeviceUtils and SDKConfig, signs them through getSignString and buildSignSource, and
 * sends command 334 with the inherited sendHttpsJsonUrlNoParamsRequest. The listener turns every
 * outcome into an onResult call, giving the flag with 0, or false with a server, transport or
 * fixed local error code. onReceive does nothing, so results arrive only through that listener.
 */
package com.galnotra.sdk.base.handler

import android.os.Bundle
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.crypto.LLHCrypto
import com.galnotra.sdk.base.crypto.SignSourceBuilder
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.base.network.JsonResponse
import com.galnotra.sdk.common.callback.DeviceQueryCallback
import com.galnotra.sdk.common.constant.HttpsConstants
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import org.json.JSONObject

class QueryDeviceRegisterHandler : BaseProtoHandler() {

    override fun onReceive(
        cmd: Int,
        oldCmdParams: Map<String, String>?,
        extra: Bundle?,
        isSuccess: Boolean,
        errCode: Int,
        data: JSONObject?
    ) {
    }

    fun queryDeviceIsRegister(deviceQueryCallback: DeviceQueryCallback?) {

        // With no callback, nothing is sent.
        if (deviceQueryCallback == null) {
            return
        }
        // Timestamp in seconds. The same value is both sent and signed, so the two always match.
        val currentTimeStamp = System.currentTimeMillis() / 1000
        val deviceId = AppUtils.getInstallId()
        val sessionId = DeviceUtils.getAliLogSessionId()

        val osType = "android"
        val sdkVersion = AppUtils.getSDKVersionName(SDKConfig.getContext())
        val appId = SDKConfig.configParams.getAppId()
        val playerId = DeviceUtils.getQuickLoginPlayerID()
        // These values mirror the fields in buildSignSource. Nulls become "" here, while the sign
        // source drops blank values, so the signed fields are exactly the non-empty parameters.
        val publicParams = mutableMapOf<String, String>().apply {
            put("os_type", osType)
            put("sdk_version", sdkVersion ?: "")
            put("app_id", appId ?: "")
            put("player_id", playerId ?: "")
            put("install_id", deviceId)
            put("sdk_session_id", sessionId)
            put("sdk_timestamp", currentTimeStamp.toString())
            // This is "" when signing fails, and the request is still sent.
            put("sdk_signature", getSignString(currentTimeStamp, deviceId, sessionId))
        }
        val queryCmd: Int = 334
        // The same file name is used for both the request and parsing the response.
        val fileName = HttpsConstants.CMD_FILE_MAP.get(queryCmd)
        LLog.reportTraceLog(
            TAG,
            "query device id is register"
        )

        sendHttpsJsonUrlNoParamsRequest(
            queryCmd,
            fileName,
            publicParams,
            null,
            object : HttpsEngine.HttpRequestListener {
                override fun onSuccess(
                    errCode: Int,
                    originalJSON: String?,
                    extra: Bundle?
                ) {
                    try {
                        val parsedResponse = JsonResponse.parseData(
                            fileName,
                            originalJSON
                        )
                        LLog.d(TAG,"queryDeviceIsRegister onSuccess, errCode=$parsedResponse")
                        // A response that cannot be parsed, or a success without data, reports
                        // false with local code 10990401.
                        if (parsedResponse == null ||
                            parsedResponse.errCode == 0 && parsedResponse.data == null
                        ) {
                            deviceQueryCallback.onResult(false, 10990401)
                            return
                        }
                        if (parsedResponse.errCode == 0) {
                            // optBoolean gives false when is_binded is missing.
                            val isRegistered = parsedResponse.data.optBoolean("is_binded")
                            deviceQueryCallback.onResult(isRegistered,0)
                        } else {
                            deviceQueryCallback.onResult(false, parsedResponse.errCode)
                        }

                    } catch (e: Exception) {
                        // Any exception while parsing or delivering the result reports false with
                        // local code 10990402.
                        LLog.re(TAG,"queryDeviceIsRegister parse error", e)
                        deviceQueryCallback.onResult(false, 10990402)
                    }
                }

                override fun onFail(
                    errCode: Int,
                    e: Exception?,
                    extra: Bundle?
                ) {
                    LLog.re(TAG,"queryDeviceIsRegister onFail errCode=$errCode, e=$e")
                    // A transport failure passes the engine's errCode straight to the caller.
                    deviceQueryCallback.onResult(false, errCode)
                }
            })
    }

    /**
     * Returns the signature only when the crypto result code is 0 and the signature is non-empty.
     * In every other case, including a null result, it logs and returns "".
     */
    internal fun getSignString(timestamp: Long, installId: String, sessionId: String): String {
        val signSource = buildSignSource(timestamp, installId, sessionId)
        val result = LLHCrypto.generateCryptoSignature(signSource)
        val sign = result?.signature
        if (result?.code == 0 && !sign.isNullOrEmpty()) return sign
        LLog.w(TAG, "sign failed, fall back to no-sign: code=${result?.code}, msg=${result?.msg}")
        return ""
    }

    /**
     * is_prod is the inverse of SDKConfig.isDebug. Null values from the lookups are left null
     * here, so SignSourceBuilder skips them.
     */
    internal fun buildSignSource(timestamp: Long, installId: String, sessionId: String): String =
        SignSourceBuilder.build(
            fields = mapOf(
                "os_type" to "android",
                "sdk_version" to AppUtils.getSDKVersionName(SDKConfig.getContext()),
                "app_id" to SDKConfig.configParams.getAppId(),
                "player_id" to DeviceUtils.getQuickLoginPlayerID(),
                "install_id" to installId,
                "sdk_session_id" to sessionId,
            ),
            timestamp = timestamp,
            isProd = !SDKConfig.isDebug(),
        )

    companion object {
        private const val TAG = "QueryDeviceHandler"
        private const val KEY_SDK_SIGNATURE = "sdk_signature"
        private const val KEY_TIMESTAMP = "sdk_timestamp"
    }
}
