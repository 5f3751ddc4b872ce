/*
 * Sends SDK log calls to two sinks, the console through Console and the offline log service from
 * XLogFactory, and adds helpers for masking values, reporting exceptions and passing uploads to
 * LogReporter. Most level methods write the same text to both sinks. In the throwable overloads
 * the offline sink gets one combined string, while Console gets the throwable itself. Several
 * report helpers only write a debug line through d and upload nothing.
 */
package com.galnotra.sdk.common.util

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.log.Console
import com.galnotra.sdk.base.log.LogReporter
import com.galnotra.sdk.base.log.LogReporterFactory
import com.galnotra.sdk.common.constant.LLHLogLevel
import com.galnotra.sdk.common.offline.log.XLogFactory
import com.galnotra.sdk.common.offline.log.XLogService
import com.galnotra.sdk.exception.LLHOfflineLogExceptionLevel
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.min

object LLog {
    private const val MASK_MAX_KEEP = 4
    private const val MASK_MIN_LENGTH = 16
    private var LOG_LEVEL_ERROR = 1
    private var LOG_LEVEL_TRACE = 2
    private var LOG_LEVEL_TRACE_DEBUG = 3

    /**
     * This getter runs on every access, so each log call uses whatever instance XLogFactory
     * returns at that moment; nothing is cached here.
     */
    private val offlineLogService: XLogService
        get() = XLogFactory.getInstance()
    private val logReporter: LogReporter
        get() = LogReporterFactory.getInstance()

    @JvmStatic
    @JvmOverloads
    fun setDebug(debug: Boolean, level: LLHLogLevel = LLHLogLevel.VERBOSE) {
        Console.setDebug(debug, level)
    }

    @JvmStatic
    fun getDebug(): Boolean {
        return Console.isDebug()
    }

    /**
     * mask value for logging: len < 16 只输出 ***；否则首尾各保留 min(4, len/8) 个字符
     * （仅当这些字符都是字母、数字或 `_-.`），并附上长度。
     */
    @JvmStatic
    fun mask(value: String?): String {
        // A null value returns the text "null", and an empty value returns an empty string.
        if (value.isNullOrEmpty()) return value.toString()
        val len = value.length
        // For length 20, keep = min(4, 20 / 8) = 2. For length 40 it is min(4, 5) = 4. Anything
        // shorter than 16 keeps nothing.
        val keep = when {
            len < MASK_MIN_LENGTH -> 0
            else -> min(MASK_MAX_KEEP, len / 8)
        }
        val valuePart: String = when {
            keep == 0 -> "***"
            // Both ends must pass the check. For example "ab12345678901234st" (length 18, keep 2)
            // gives "ab***st(len=18)", but a '#' among those four end characters gives
            // "***(len=18)".
            isPlain(value, 0, keep) && isPlain(value, len - keep, len) ->
                value.take(keep) + "***" + value.takeLast(keep)

            else -> "***"
        }
        return "$valuePart(len=$len)"
    }

    /**
     * Whether every char in [from, to) is a letter, a digit or one of `_-.`.
     */
    private fun isPlain(s: String, from: Int, to: Int): Boolean {
        // The range is half-open, so the char at index to is not checked.
        for (i in from until to) {
            if (!(s[i].isLetterOrDigit() || "_-.".contains(s[i]))) return false
        }
        return true
    }

    @JvmStatic
    fun d(msg: String?) {
        // This overload writes only to Console; the offline log service gets nothing.
        Console.d("", if (msg != null) "${msg}" else "")
    }

    @JvmStatic
    fun v(tag: String, msg: String?) {
        offlineLogService.v(tag, msg ?: "")
        Console.v(tag, msg ?: "")
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        offlineLogService.d(tag, msg ?: "")
        Console.d(tag, msg ?: "")
    }

    @JvmStatic
    fun d(tag: String, msg: String, tr: Throwable) {
        // The offline sink gets only the throwable's toString, not its stack trace.
        offlineLogService.d(tag, "msg = $msg, tr = $tr")
        Console.d(tag, msg, tr)
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        offlineLogService.i(tag, msg ?: "")
        Console.i(tag, msg ?: "")
    }

    @JvmStatic
    fun i(tag: String, msg: String?, tr: Throwable?) {
        offlineLogService.i(tag, "msg = $msg, tr = $tr")
        Console.i(tag, msg ?: "", tr)
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        offlineLogService.w(tag, msg ?: "")
        Console.w(tag, msg ?: "")
    }

    @JvmStatic
    fun w(tag: String, msg: String?, tr: Throwable?) {
        offlineLogService.w(tag, "msg = $msg, tr = $tr")
        Console.w(tag, msg ?: "", tr)
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        offlineLogService.e(tag, msg ?: "")
        Console.e(tag, msg ?: "")
    }

    @JvmStatic
    fun e(tag: String, msg: String?, tr: Throwable?) {
        offlineLogService.e(tag, "msg = $msg, tr = $tr")
        Console.e(tag, msg ?: "", tr)
    }

    @JvmStatic
    fun re(tag: String, msg: String?) {
        // Kept as an alias of e with no other effect.
        e(tag, msg ?: "")
    }

    @JvmStatic
    fun re(tag: String, msg: String, tr: Throwable) {
        e(tag, msg, tr)
    }

    @JvmStatic
    fun reportTraceLog(eventName: String?, logInfo: String?) {
        reportTraceLog(eventName, "", logInfo)
    }

    @JvmStatic
    fun reportTraceLog(eventName: String?, eventModuleName: String?, logInfo: String?) {
        // The two-argument overload passes an empty module name, so both paths end in the same
        // debug line.
        LLog.d("", "${eventName}, eventModuleName = $eventModuleName, logInfo = $logInfo")
    }

    @JvmStatic
    fun reportTraceDebugLog(eventName: String?, logInfo: String?) {
        LLog.d(eventName ?: "", logInfo ?: "")
    }

    @JvmStatic
    fun uploadLogWithRootNewFormat(
        message: String?,
        logLevel: String?,
        tag: String?,
        logParameters: HashMap<String, String>?
    ) {
        LLog.d("", "message = $message, tag = $tag, params = $logParameters")
    }

    @JvmStatic
    fun uploadLogWithRootParams(
        eventName: String?,
        eventModuleName: String?,
        logParameters: HashMap<String, String>?,
        toErrorLogStore: Boolean
    ) {
        // Unlike the other report helpers, this one passes its arguments straight on to
        // LogReporter.
        logReporter.uploadLogWithRootParams(
            eventName,
            eventModuleName,
            logParameters,
            toErrorLogStore
        )
    }

    @JvmStatic
    fun reportThirdErrorLog(plat: String, code: String, errMsg: String?) {
        try {
            val errorParam = HashMap<String, String>()
            errorParam["service_plat"] = plat
            errorParam["service_res_code"] = code
            val contentJson = JSONObject()
            contentJson.put("errorMsg", errMsg)
            errorParam["custom_content"] = contentJson.toString()
            // The map is built only to be printed in this debug line; nothing is uploaded.
            LLog.d("", "reportThirdErrorLog: $errorParam")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportException(tag: String, module: String?, content: String?) {
        try {
            // Always reported at FATAL level, whatever tag or module is given.
            offlineLogService.reportException(
                tag,
                LLHOfflineLogExceptionLevel.FATAL,
                module,
                "$content. AndroidId = ${DeviceUtils.getAndroidId(SDKConfig.context)}, GoogleAdId = ${
                    DeviceUtils.getGoogleAdId(SDKConfig.context)
                }"
            )
            // The console line is written only after the offline report returns; if that report
            // throws, the catch below prints the stack trace instead.
            Console.e(tag, content ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun reportException(tag: String, module: String?, content: String? = "", tr: Throwable?) {
        try {
            val sw = StringWriter()
            // With a null tr the writer stays empty, so the content is sent with just a trailing
            // space.
            tr?.printStackTrace(PrintWriter(sw))
            reportException(tag, module, "$content $sw")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
