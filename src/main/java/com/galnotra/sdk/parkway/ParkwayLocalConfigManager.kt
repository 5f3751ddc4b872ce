/*
 * Stores one raw pair of parkway and report configs per env id in SharedPreferences, under the
 * keys <envId>.config, .report, .timestamp and .tag, and reads it back parsed. prefs is null
 * before SDKConfig.application is set; reads then return null and writes do nothing. A stored pair
 * that lacks either text, or that fails to parse, reads back as null.
 */
package com.galnotra.sdk.parkway

import android.content.Context
import android.content.SharedPreferences
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo

/** The last good raw config pair of each env id, kept in the SharedPreferences file parkway_config. */
class ParkwayLocalConfigManager {
    private val prefs: SharedPreferences?
        get() = SDKConfig.application?.getSharedPreferences("parkway_config", Context.MODE_PRIVATE)

    fun getLocalConfig(envId: String): ConfigPair<ParkWayInfo, ReportJsonInfo>? {
        val p = prefs ?: return null
        val config = p.getString("$envId.config", null) ?: return null
        val report = p.getString("$envId.report", null) ?: return null
        return ConfigPair(config, report, p.getLong("$envId.timestamp", 0L), p.getString("$envId.tag", "").orEmpty()).toTyped()
    }

    fun putRawCache(envId: String, raw: ConfigPair<String, String>) {
        prefs?.edit()
            ?.putString("$envId.config", raw.parkwayConfig)
            ?.putString("$envId.report", raw.reportConfig)
            ?.putLong("$envId.timestamp", raw.timestamp)
            ?.putString("$envId.tag", raw.tag)
            ?.apply()
    }
}
