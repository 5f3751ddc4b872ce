package com.galnotra.sdk.common.util

import android.content.Context

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.ui.R

/**
 * Formats elapsed time as a relative phrase from SDK string resources. It also formats a seconds
 * count with a suffix chosen by SDKConfig.isForeign.
 */
object DateFormatter {
    fun formatRelative(time: Long, until: Long = System.currentTimeMillis()): String {
        val ctx = SDKConfig.getContext()!!
        // Integer division truncates, so 119 seconds is 1 minute. A future time gives zero or less
        // and shows "just now".
        val minutes = (until - time) / 1000 / 60
        val hours = minutes / 60
        val days = hours / 24
        return when {
            minutes <= 0 -> ctx.getString(R.string.lilith_sdk_auto_login_just_now)
            minutes < 60 -> ctx.getString(R.string.lilith_sdk_auto_login_min_ago, minutes)
            // 1440 minutes is one day. Hours are truncated, so 150 minutes shows 2 hours.
            minutes < 1440 -> ctx.getString(R.string.lilith_sdk_auto_login_hour_ago, hours)
            else -> ctx.getString(R.string.lilith_sdk_auto_login_day_ago, days)
        }
    }

    fun formatSeconds(seconds: Int): String {
        return if (SDKConfig.isForeign) {
            "$seconds s"
        } else {
            "$seconds 秒"
        }
    }
}
