/*
 * The account-detail lookup of a remembered account: what to look up, the caller's callback, and
 * the reading of the server's answer (v2 layout), handed to the callback on the main thread.
 */
package com.galnotra.sdk.base.account

import android.os.Handler
import android.os.Looper
import com.galnotra.sdk.base.network.JsonResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

enum class AccountSearchType(val type: String) {
    BASIC("basic")
}

interface AccountInfoCallback {
    fun onSuccess(info: JSONObject)

    fun onFail(errCode: Int, errMsg: String?)
}

class AccountInfoResponseCallback(private val callback: AccountInfoCallback) : Callback {
    private val main = Handler(Looper.getMainLooper())

    override fun onFailure(call: Call, e: IOException) {
        main.post { callback.onFail(-1, e.message) }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.use { if (it.isSuccessful) it.body?.string() else null }
        val parsed = JsonResponse.parseData(call.request().url.toString(), body)
        main.post {
            when {
                parsed == null -> callback.onFail(response.code, null)
                parsed.isSuccess -> callback.onSuccess(parsed.data ?: JSONObject())
                else -> callback.onFail(parsed.errCode, parsed.errMsg)
            }
        }
    }
}
