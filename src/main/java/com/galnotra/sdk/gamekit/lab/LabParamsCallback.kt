/*
 * Turns an OkHttp response to a LAB request into one LABManager result. A transport failure gives
 * -1 with its message, an HTTP error its status, a server error its code and message, and success
 * the data object as text.
 */
package com.galnotra.sdk.gamekit.lab

import com.galnotra.sdk.base.network.JsonResponse
import com.galnotra.sdk.common.util.LLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/** Sends the LAB answer as the type-55 broadcast: lab_data = the response's data object as JSON text. */
class LabParamsCallback(private val path: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        LLog.re("LABHandler", "lab failure: $e")
        LABManager.sendCustomDataResult(false, -1, e.message, null)
    }

    override fun onResponse(call: Call, response: Response) {
        // Reading through use closes the response on every path.
        val body = response.use { it.body?.string() }
        if (!response.isSuccessful) {
            LABManager.sendCustomDataResult(false, response.code, null, null)
            return
        }
        val parsed = JsonResponse.parseData(path, body)
        if (parsed == null || !parsed.isSuccess) {
            // A body that does not parse falls back to 10021001 with no message.
            LABManager.sendCustomDataResult(false, parsed?.errCode ?: 10021001, parsed?.errMsg, null)
        } else {
            LABManager.sendCustomDataResult(true, 0, null, parsed.data?.toString())
        }
    }
}
