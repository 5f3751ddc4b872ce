/*
 * Stores, reads and clears one per-user record on the SDK server under the fixed key
 * game_user_info_key, and reports each outcome as a broadcast. Each public call first gets the
 * current user from AccountService and, if there is none, broadcasts a failure at once. Save and
 * delete POST a JSON body to the customkv path on the first configured SDK host; load sends a GET
 * with the same identifiers as query parameters. Server replies go to the callback objects passed
 * to enqueue, while local failures go straight to sendCustomDataResult.
 */
package com.galnotra.sdk.gamekit.gamedata

import android.content.Intent
import com.google.gson.Gson
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.httpkit.OkHttpDefaults
import java.io.Serializable
import java.net.URLEncoder
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * the game can save or load some custom simple record from sdk server as key-value
 **/
object GameUserInfoManager {

    private val TAG = "GameUserInfoManager"
    /**
     * Built once, on first use, and shared by all three requests.
     */
    private val client: OkHttpClient by lazy {
        OkHttpDefaults.sdkServerClient()
    }
    private val GAME_USER_URL = "/api/park/sdk/kvserver/user/customkv"
    /**
     * Public and mutable; it is only passed as the payload of the failure broadcast when
     * loadRecord finds no user.
     */
    val resultMap = HashMap<String, String>()


    public fun deleteRecord() {
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
        val user = accountService?.getCurrentUser()
        if (user == null) {
            // Action type 54 marks delete results, here and in the catch below, so listeners can
            // tell them apart from save (52) and load (53).
            sendCustomDataResult(false, 10990200, 54, null)
            return
        }
        // Only the first host in the list is used; if the list is empty, get(0) throws here,
        // outside the try, and the exception reaches the caller.
        val uri = SDKConfig.getConfigParams().getSdkHostList().get(0).toHttpUrl().resolve(GAME_USER_URL)
        val requestParams = HttpsEngine.getInstance().getRequestParamsWrapper().getCommonParams()
        try {
            // The common request params form the base of the body; put overwrites any entry with
            // the same name, so the user fields and key below take precedence.
            val jsonObject = JSONObject(requestParams)
            jsonObject.put("app_uid", "${user.appUid}")
            jsonObject.put("app_token", user.appToken)
            jsonObject.put("key", "game_user_info_key")
            jsonObject.put("value", "")//empty delete
            val body = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder().url("$uri").post(body).build()
            client.newCall(request).enqueue(DeleteRecordCallback())
        } catch (e: Exception) {
            sendCustomDataResult(false, 10990204, 54, null)
        }
    }

    //save data [key-value]
    public fun saveRecord(map: Map<String, String>?) {
        // A null or empty map fails with 10990201 before any user lookup, so no request is sent.
        if (null == map || map.isEmpty()) {
            sendCustomDataResult(false, 10990201, 52, null)
            return
        }
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
        val user = accountService?.getCurrentUser()
        if (user == null) {
            sendCustomDataResult(false, 10990200, 52, null)
            return
        }
        val uri = SDKConfig.getConfigParams().getSdkHostList().get(0).toHttpUrl().resolve(GAME_USER_URL)
        val requestParams = HttpsEngine.getInstance().getRequestParamsWrapper().getCommonParams()

        try {
            val jsonObject = JSONObject(requestParams)
            jsonObject.put("app_uid", "${user.appUid}")
            jsonObject.put("app_token", user.appToken)
            jsonObject.put("key", "game_user_info_key")
            // The map is serialised to JSON and then URL-encoded; for example {"level":"3"} is
            // sent as %7B%22level%22%3A%223%22%7D inside the JSON string. If encoding fails,
            // encode returns an empty string.
            jsonObject.put("value", encode(Gson().toJson(map)))
            val body = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder().url("$uri").post(body).build()
            client.newCall(request).enqueue(SaveRecordCallback())

        } catch (e: Exception) {
            // Failures while building or enqueuing the request are logged and broadcast with
            // 10990202 instead of being thrown.
            LLog.re(TAG, "save custom data exception : " + e)
            sendCustomDataResult(false, 10990202, 52, null)
        }
    }


    //load data [Map<String,String>]
    public fun loadRecord() {
        val accountService = ServiceManager.getInstance().get(AccountService::class.java)
        val user = accountService?.getCurrentUser()
        if (user == null) {
            sendCustomDataResult(false, 10990200, 53, resultMap)
            return
        }
        // Load puts the user id, token, app id, game id, env id and the same fixed key in the
        // query string instead of a body. The safe calls pass a null from resolve through to the
        // end of the chain.
        var httpUrl = SDKConfig.getConfigParams().getSdkHostList().get(0).toHttpUrl().resolve(GAME_USER_URL)?.newBuilder()?.addQueryParameter("app_uid", "${user.appUid}")
                ?.addQueryParameter("app_token", user.appToken)
                ?.addQueryParameter("app_id", SDKConfig.getConfigParams().getAppId())
                ?.addQueryParameter("game_id", SDKConfig.getConfigParams().getGameId())
                ?.addQueryParameter("env_id", SDKConfig.envId)
                ?.addQueryParameter("key", "game_user_info_key")

        // No method is set on the builder, so this is a GET. Unlike save and delete, there is no
        // try around building or enqueuing the request.
        val request = Request.Builder().url("$httpUrl").build()
        client.newCall(request).enqueue(LoadRecordCallback())
    }


    /**
     * Sends an intent restricted to the host app's package. It carries the action type, the
     * success flag and the error code. The map is attached only for action type 53 (load), cast to
     * Serializable, so callers with other types pass null. Any exception while building or sending
     * the intent is printed and swallowed.
     */
    internal fun sendCustomDataResult(isSuccess: Boolean, errorCode: Int, actionType: Int, map: Map<String, String>?) {
        try {
            val outIntent = Intent(Constants.BroadcastConstants.getRequiredAction(SDKConfig.getApplication()))
            outIntent.setPackage(SDKConfig.getContext()?.packageName)
            outIntent.putExtra("type", actionType)
            outIntent.putExtra("success", isSuccess)
            outIntent.putExtra("", errorCode)
            if (actionType == 53)
                outIntent.putExtra("custom_data_map", map as Serializable?)

            SDKConfig.getApplication()?.sendBroadcast(outIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * URL-encodes the value as UTF-8, returns an empty string on failure
     */
    private fun encode(value: String): String {
        var value = value
        try {
            value = URLEncoder.encode(value, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

        return value
    }
}
