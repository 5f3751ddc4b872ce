package com.galnotra.sdk.base.log

import com.galnotra.sdk.common.offline.log.XLogFactory
import org.json.JSONObject

/**
 * The LogReporter in use: it writes each event as one JSON line to the offline log (error level
 * for the error store), which goes to the server with the log upload.
 */
object LogReporterFactory {
    private const val TAG = "LogReporter"

    private val offlineReporter = object : LogReporter {
        override fun uploadLogWithRootParams(
            eventName: String?,
            eventModuleName: String?,
            logParameters: HashMap<String, String>?,
            toErrorLogStore: Boolean
        ) {
            val line = JSONObject()
                .put("event", eventName.orEmpty())
                .put("module", eventModuleName.orEmpty())
                .put("params", JSONObject(logParameters.orEmpty() as Map<*, *>))
                .toString()
            val offline = XLogFactory.getInstance()
            if (toErrorLogStore) offline.e(TAG, line) else offline.i(TAG, line)
        }
    }

    @JvmStatic
    fun getInstance(): LogReporter = offlineReporter
}
