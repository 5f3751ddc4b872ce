package com.galnotra.sdk.common.offline.log

import android.os.Build
import org.json.JSONObject
import java.io.IOException

/** Texts of the offline log's own lines. */
object OfflineLogContent {
    /** One event line: its name, the time and the device. */
    @Throws(IOException::class)
    fun event(name: String): String = JSONObject()
        .put("event", name)
        .put("time", System.currentTimeMillis())
        .put("os", "android ${Build.VERSION.RELEASE}")
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        .toString()
}
