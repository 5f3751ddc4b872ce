/*
 * Requests LAB params from the SDK server with a signed POST and broadcasts results with a fixed
 * action type. getLABParams computes an MD5 signature over the access key, the three arguments and
 * the access secret. The debug flag decides which key and secret are used. The key and signature
 * are sent both in the query string of the path stored under 333 in CMD_FILE_MAP and in the JSON
 * body. LabParamsCallback receives that path and handles the reply; sendCustomDataResult
 * broadcasts with action type 55.
 */
package com.galnotra.sdk.gamekit.lab

import android.content.Intent
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.util.EncryptUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.httpkit.OkHttpDefaults
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LABManager {

    private val TAG = "LABHandler"
    private val ACCESS_KEY_RELEASE = "YOUR_RELEASE_ACCESS_KEY"
    private val ACCESS_SECRET_RELEASE = "YOUR_RELEASE_ACCESS_SECRET"
    private val ACCESS_KEY_DEBUG = "YOUR_DEBUG_ACCESS_KEY"
    private val ACCESS_SECRET_DEBUG = "YOUR_DEBUG_ACCESS_SECRET"
    private val client: OkHttpClient by lazy {
        OkHttpDefaults.sdkServerClient()
    }

    /**
     * requests the LAB params; the request is signed with MD5 over the access key, the params and the access secret
     */
    public fun getLABParams(attributes: String, apiKey: String, params_key: String) {

        val accessKeyNo = "access_key=" + getAccessKey()
        // Pairs are joined without separators in the order apikey, attributes, param_key. For
        // example, apiKey k, attributes a and params_key p give
        // access_key=<key>apikey=kattributes=aparam_key=p<secret> as the MD5 input.
        val secondSign = "apikey=" + apiKey + "attributes=" + attributes + "param_key=" + params_key
        val signature: String = EncryptUtils.encryptMD5(accessKeyNo + secondSign + getAccessSecret())

        // The same path string, query included, is built into the URL and handed to the callback.
        val path = Constants.HttpsConstants.CMD_FILE_MAP.get(333) + "?access_key=" + getAccessKey() + "&signature=" + signature
        val url = SDKConfig.getConfigParams().getSdkHostList().get(0).toHttpUrl().resolve(path)
        val requestParams = HttpsEngine.getInstance().getRequestParamsWrapper().getCommonParams()
        try {
            val json = JSONObject(requestParams)
            json.put("apikey", apiKey)
            json.put("param_key", params_key)
            json.put("attributes", attributes)
            json.put("access_key", getAccessKey())
            json.put("sign", signature)


            val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder().url("$url").post(body).build()
            client.newCall(request).enqueue(LabParamsCallback(path))
        } catch (e: Exception) {
            e.printStackTrace()
            LLog.re(TAG, "lab exception: $e")
        }
    }


    /**
     * The key and the secret each read SDKConfig.isDebug() separately, so both come from the same
     * pair only while the flag stays unchanged during a call.
     */
    private fun getAccessKey(): String {
        if (SDKConfig.isDebug()) {
            return ACCESS_KEY_DEBUG
        } else {
            return ACCESS_KEY_RELEASE
        }
    }

    private fun getAccessSecret(): String {
        if (SDKConfig.isDebug()) {
            return ACCESS_SECRET_DEBUG
        } else {
            return ACCESS_SECRET_RELEASE
        }
    }

    /**
     * Every broadcast uses action type 55 and carries the data and message as string extras,
     * either of which may be null. Exceptions are printed and swallowed.
     */
    internal fun sendCustomDataResult(isSuccess: Boolean, errorCode: Int, msg: String?, data: String?) {
        try {
            val outIntent = Intent(Constants.BroadcastConstants.getRequiredAction(SDKConfig.getApplication()))
            outIntent.setPackage(SDKConfig.getContext()?.packageName)
            outIntent.putExtra("type", 55)
            outIntent.putExtra("success", isSuccess)
            outIntent.putExtra("", errorCode)
            outIntent.putExtra("lab_data", data)
            outIntent.putExtra("err_msg", msg)
            SDKConfig.getApplication()?.sendBroadcast(outIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
