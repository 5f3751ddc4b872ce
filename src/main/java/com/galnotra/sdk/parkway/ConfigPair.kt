package com.galnotra.sdk.parkway

import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo
import com.google.gson.Gson

/** A parkway config with its report config, when it was fetched and where it came from (tag). */
data class ConfigPair<out P, out R>(
    val parkwayConfig: P,
    val reportConfig: R,
    val timestamp: Long,
    val tag: String,
)

/** Both JSON texts parsed; null when either is not a JSON object. */
fun ConfigPair<String, String>.toTyped(): ConfigPair<ParkWayInfo, ReportJsonInfo>? = try {
    val gson = Gson()
    val parkway = gson.fromJson(parkwayConfig, ParkWayInfo::class.java)
    val report = gson.fromJson(reportConfig, ReportJsonInfo::class.java)
    if (parkway == null || report == null) null else ConfigPair(parkway, report, timestamp, tag)
} catch (e: RuntimeException) {
    null
}
