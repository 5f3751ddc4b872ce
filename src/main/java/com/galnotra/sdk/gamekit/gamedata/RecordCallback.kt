/*
 * OkHttp callbacks for the custom key-value calls. Each one reduces its outcome to success, a code
 * and data, then hands that to deliver. The base deliver broadcasts through GameUserInfoManager
 * with no data. LoadRecordCallback decodes the stored value into the shared resultMap and sends
 * that map with every load result.
 */
package com.galnotra.sdk.gamekit.gamedata

import com.galnotra.sdk.base.network.JsonResponse
import com.galnotra.sdk.common.util.LLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLDecoder

/**
 * Turns the customkv answer into the SDK result broadcast of [actionType] (52 save, 53 load, 54
 * delete): a transport failure gives -1, an HTTP error its status, a server error its code.
 */
open class RecordCallback internal constructor(private val actionType: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LLog.re(TAG, "custom kv $actionType failure: $e")
        deliver(false, -1, null)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read and the response closed before the status is checked, so every path
        // closes it.
        val body = response.use { it.body?.string() }
        if (!response.isSuccessful) {
            deliver(false, response.code, null)
            return
        }
        val parsed = JsonResponse.parseData(call.request().url.toString(), body)
        if (parsed == null || !parsed.isSuccess) {
            // A body that does not parse yields PARSE_ERROR. A parsed server error keeps its own
            // code.
            deliver(false, parsed?.errCode ?: PARSE_ERROR, null)
        } else {
            deliver(true, 0, parsed.data)
        }
    }

    internal open fun deliver(success: Boolean, code: Int, data: JSONObject?) {
        GameUserInfoManager.sendCustomDataResult(success, code, actionType, null)
    }

    internal companion object {
        const val TAG = "GameUserInfoManager"
        const val PARSE_ERROR = 10021001
    }
}

class SaveRecordCallback : RecordCallback(52)

class DeleteRecordCallback : RecordCallback(54)

/** Decodes the stored value (URL-encoded JSON object) into GameUserInfoManager.resultMap and sends it. */
class LoadRecordCallback : RecordCallback(53) {
    /**
     * A failure sends the map as it stands, without touching it.
     */
    override fun deliver(success: Boolean, code: Int, data: JSONObject?) {
        val map = GameUserInfoManager.resultMap
        if (!success) {
            GameUserInfoManager.sendCustomDataResult(false, code, 53, map)
            return
        }
        try {
            val value = data?.optString("value").orEmpty()
            // A missing or empty value gives an empty object, which clears the map. For example,
            // "%7B%22lv%22%3A3%7D" decodes to {"lv":3}, and the map gets lv -> "3".
            val json = if (value.isEmpty()) JSONObject() else JSONObject(URLDecoder.decode(value, "UTF-8"))
            // Clear and refill happen under the map's lock, so other code that locks the map never
            // sees it half filled.
            synchronized(map) {
                map.clear()
                json.keys().forEach { map[it] = json.optString(it) }
            }
        } catch (e: Exception) {
            LLog.re(TAG, "custom kv load parse: $e")
            // A value that cannot be decoded or parsed is reported as PARSE_ERROR.
            GameUserInfoManager.sendCustomDataResult(false, PARSE_ERROR, 53, map)
            return
        }
        GameUserInfoManager.sendCustomDataResult(true, 0, 53, map)
    }
}
