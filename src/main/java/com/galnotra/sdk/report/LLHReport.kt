/*
 * Sends analytics to the SDK server: data-platform events, role info and immediate JSON reports.
 * Each report is posted as JSON with the app id, the player's uid and the time. Until the parkway
 * configuration has named the SDK hosts, reports wait in memory and go out with the next one.
 */
package com.galnotra.sdk.report

import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.RoleInfo
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.httpkit.OkHttpDefaults
import com.galnotra.sdk.report.dap.DAPEvent
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object LLHReport {
    private const val TAG = "LLHReport"
    const val DAP_PATH = "/api/park/sdk/report/dap"
    const val IMMEDIATE_PATH = "/api/park/sdk/report/immediate"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val client by lazy { OkHttpDefaults.sdkServerClient() }
    /**
     * Reports not yet sent, oldest first; the queue is drained whenever a post finds a host.
     */
    private val waiting = ConcurrentLinkedQueue<Pair<String, JSONObject>>()

    fun sendDAPEvent(event: DAPEvent) = post(DAP_PATH, event.toJson())

    fun reportJsonImmediate(key: String, json: String) =
        post(IMMEDIATE_PATH, JSONObject().put("key", key).put("data", json))

    /**
     * DAP params are strings, so the numeric role fields are converted with toString.
     */
    fun reportRoleInfo(eventType: Int, role: RoleInfo) = sendDAPEvent(DAPEvent("role_info").apply {
        setParams(
            mapOf(
                "event_type" to eventType.toString(), "role_id" to role.roleId, "role_name" to role.roleName,
                "server_id" to role.serverId.toString(), "server_name" to role.serverName,
                "guild_id" to role.guidId.toString(), "guild_name" to role.guidName,
                "level" to role.level.toString(), "vip_level" to role.vipLevel.toString(),
                "balance" to role.balance.toString(), "create_role_time" to role.createRoleTime.toString()
            )
        )
    })

    private fun post(path: String, body: JSONObject) {
        // The time is the moment of reporting. app_id and app_uid are read later, at send time, so
        // a queued report carries the user logged in when it leaves.
        body.put("time", System.currentTimeMillis())
        waiting.add(path to body)
        // With no SDK host yet, the report stays queued; the next post that finds a host sends it
        // first.
        val host = SDKConfig.configParams.sdkHostList.firstOrNull() ?: return
        while (true) {
            // poll takes each entry only once, so two posts draining at the same time never send
            // the same report twice.
            val (p, b) = waiting.poll() ?: break
            b.put("app_id", SDKConfig.configParams.appId)
            // 0 when no user is logged in.
            b.put("app_uid", LilithSDK.getInstance().queryCurrentUser()?.appUid ?: 0L)
            // The paths start with a slash, so resolve replaces any path the host has; a host that
            // is not a valid URL makes toHttpUrl throw.
            val request = Request.Builder().url(host.toHttpUrl().resolve(p)!!)
                .post(b.toString().toRequestBody(JSON)).build()
            client.newCall(request).enqueue(object : Callback {
                // A failed send is only logged; the report is not queued again.
                override fun onFailure(call: Call, e: IOException) {
                    LLog.w(TAG, "report $p not sent: $e")
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing releases the connection; the answer is not read.
                    response.close()
                }
            })
        }
    }
}
