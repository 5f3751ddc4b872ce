/*
 * Passes each xlog item through redactSensitive. A null item stays null, an item without a message
 * passes unchanged, and a failed redaction keeps the original message.
 */
package com.galnotra.sdk.log

import com.elvishew.xlog.LogItem
import com.elvishew.xlog.interceptor.Interceptor

class LogIntercept : Interceptor {
    override fun intercept(log: LogItem?): LogItem? {
        if(log == null) return null

        var newMsg = log.msg ?: return log
        try {
            newMsg = redactSensitive(newMsg)
        } catch (_: Exception) {
        }

        log.msg = newMsg
        return log
    }
}
