/*
 * Routes the SDK's leveled log calls through xlog into one text file per day, then zips the log
 * folder and uploads the zip with an HTTP PUT. init builds the DailyFilePrinter and hands it to
 * XLog; until then log drops every message and zipLog returns null. zipLog flushes the printer
 * before compressing so that buffered lines reach the zip. uploadZipLog sends the file that zipLog
 * made under the same name.
 */
package com.galnotra.sdk.log

import android.content.Context
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.Printer
import com.galnotra.sdk.httpkit.OkHttpDefaults
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

typealias OnXLogUploadCallback = com.galnotra.sdk.common.offline.log.XLogUploadCallback

/**
 * The offline log on xlog: every message passes LogIntercept (redaction) and is written to one file
 * a day in <external files>/park/xlog; zips go to <external files>/park/<name>.zip.
 */
object ParkLog {
    @Volatile
    private var printer: DailyFilePrinter? = null

    fun init(context: Context) {
        val p = DailyFilePrinter(File(parkDir(context), "xlog"))
        // The old printer is flushed before it is replaced, so its buffered lines reach disk when
        // init runs again.
        printer?.flush()
        printer = p
        XLog.init(LogConfiguration.Builder().logLevel(LogLevel.ALL).addInterceptor(LogIntercept()).build(), p)
    }

    fun v(tag: String?, msg: String?) = log(LogLevel.VERBOSE, tag, msg, null)

    fun d(tag: String?, msg: String?) = log(LogLevel.DEBUG, tag, msg, null)

    fun i(tag: String?, msg: String?) = log(LogLevel.INFO, tag, msg, null)

    fun w(tag: String?, msg: String?) = log(LogLevel.WARN, tag, msg, null)

    fun e(tag: String?, msg: String?) = log(LogLevel.ERROR, tag, msg, null)

    fun e(tag: String?, msg: String?, tr: Throwable?) = log(LogLevel.ERROR, tag, msg, tr)

    private fun log(level: Int, tag: String?, msg: String?, tr: Throwable?) {
        if (printer == null) return
        val logger = XLog.tag(tag.orEmpty()).build()
        if (tr == null) logger.log(level, msg.orEmpty()) else logger.log(level, msg.orEmpty(), tr)
    }

    /** Zips the log folder to <external files>/park/<fileName>.zip; null when there is nothing to zip. */
    fun zipLog(context: Context, fileName: String?): File? {
        val p = printer ?: return null
        p.flush()
        // A null name gives log_ followed by the current milliseconds.
        val zip = File(parkDir(context), "${fileName ?: "log_${System.currentTimeMillis()}"}.zip")
        zip.parentFile?.mkdirs()
        LogUtils.compress(p.folder.path, zip.path)
        // Null when no zip file exists after compress.
        return zip.takeIf { it.isFile }
    }

    /** PUTs the zip made by zipLog to the signed uploadUrl; the callback hears once. */
    fun uploadZipLog(context: Context, uploadUrl: String?, fileName: String?, callback: OnXLogUploadCallback) {
        val zip = File(parkDir(context), "$fileName.zip")
        // The zip path is built before this check but used only when url and name are both
        // non-blank and the file exists; otherwise the callback hears false at once.
        if (uploadUrl.isNullOrBlank() || fileName.isNullOrBlank() || !zip.isFile) {
            callback.onUploadFinish(false)
            return
        }
        val request = Request.Builder().url(uploadUrl)
            .put(zip.asRequestBody("application/zip".toMediaTypeOrNull())).build()
        OkHttpDefaults.defaultClient().newCall(request).enqueue(object : Callback {
            // OkHttp calls exactly one of these, on its own thread, so the callback hears once:
            // true only for a 2xx answer. use closes the response.
            override fun onFailure(call: Call, e: IOException) = callback.onUploadFinish(false)

            override fun onResponse(call: Call, response: Response) =
                response.use { callback.onUploadFinish(it.isSuccessful) }
        })
    }

    fun flush() {
        printer?.flush()
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable; the internal files dir
     * is used then.
     */
    private fun parkDir(context: Context) = File(context.getExternalFilesDir("") ?: context.filesDir, "park")

    /** Appends "time level/tag: message" lines to <folder>/<yyyyMMdd>.log, buffered until flush or an error. */
    private class DailyFilePrinter(val folder: File) : Printer {
        private val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        private var writer: BufferedWriter? = null
        private var fileDay = ""

        @Synchronized
        override fun println(logLevel: Int, tag: String, msg: String) {
            try {
                val now = Date()
                val today = day.format(now)
                if (writer == null || today != fileDay) {
                    writer?.close()
                    folder.mkdirs()
                    writer = BufferedWriter(FileWriter(File(folder, "$today.log"), true))
                    fileDay = today
                }
                writer!!.apply {
                    write("${time.format(now)} ${LogLevel.getShortLevelName(logLevel)}/$tag: $msg")
                    newLine()
                    // ERROR and higher levels are flushed at once; lower ones stay buffered until
                    // the buffer fills or flush() runs.
                    if (logLevel >= LogLevel.ERROR) flush()
                }
            } catch (e: IOException) {
                // A write failure drops the writer; the next line opens the file again.
                writer = null
            }
        }

        @Synchronized
        fun flush() {
            try {
                writer?.flush()
            } catch (e: IOException) {
                writer = null
            }
        }
    }
}
