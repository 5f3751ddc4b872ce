/*
 * Implements the offline-log service by forwarding logging calls to ParkLog and adapting its zip
 * and upload calls, while uploadZipLogByForm builds its own multipart POST with OkHttp from an
 * upload credential. init must run first so ParkLog is set up before the init event is written.
 * Most methods catch exceptions and log or drop them; the plain v, i, d, w and two-argument e
 * calls do not catch, so anything ParkLog throws passes to the caller.
 */
package com.galnotra.sdk.offline.log.xlog

import android.content.Context
import com.galnotra.sdk.common.offline.log.LogModule
import com.galnotra.sdk.common.offline.log.OfflineLogContent
import com.galnotra.sdk.common.offline.log.OssPostObjectCredential
import com.galnotra.sdk.common.offline.log.XLogService
import com.galnotra.sdk.common.offline.log.XLogUploadCallback
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.exception.LLHExceptionManager
import com.galnotra.sdk.exception.LLHOfflineLogExceptionLevel
import com.galnotra.sdk.httpkit.OkHttpDefaults
import com.galnotra.sdk.log.OnXLogUploadCallback
import com.galnotra.sdk.log.ParkLog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

class XLogProxy : XLogService {
    private val TAG = "XLogProxy"

    /**
     * Uses two separate try blocks so that a failed ParkLog.init is logged and the init event is
     * still attempted; any Throwable from writing that event, including from logInitContent, is
     * dropped.
     */
    override fun init(context: Context) {
        try {
            ParkLog.init(context)
        } catch (t: Exception) {
            LLog.e(TAG, "init exception", t)
        }
        try {
            ParkLog.i(LogModule.LOG.value, logInitContent())
        } catch (ignore: Throwable) {
        }
    }

    override fun v(tag: String?, msg: String?) {
        ParkLog.v(tag, msg)
    }

    override fun i(tag: String?, msg: String?) {
        ParkLog.i(tag, msg)
    }

    override fun d(tag: String?, msg: String?) {
        ParkLog.d(tag, msg)
    }

    override fun w(tag: String?, msg: String?) {
        ParkLog.w(tag, msg)
    }

    override fun e(tag: String?, msg: String?) {
        ParkLog.e(tag, msg)
    }

    override fun e(tag: String?, msg: String?, tr: Throwable?) {
        try {
            ParkLog.e(tag, msg, tr)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Always writes content as an error log under tag; module is used only for the callback, which
     * is notified only when level is at or above LLHExceptionManager.registerLevel and a callback
     * is registered.
     */
    override fun reportException(tag: String?, level: LLHOfflineLogExceptionLevel, module: String?, content: String?) {
        try {
            e(tag, content)
            if (level >= LLHExceptionManager.registerLevel) {
                LLHExceptionManager.registerCallback?.onNotify(level, module, content)
            }
        } catch (ignore: Exception) {
        }
    }

    override fun zipLog(context: Context, fileName: String?): File? {
        return try {
            ParkLog.zipLog(context, fileName)
        } catch (t: Exception) {
            LLog.e(TAG, "zipLog exception", t)
            null
        }
    }

    /**
     * If ParkLog.uploadZipLog itself throws, the exception is logged and callback reports false.
     */
    override fun uploadZipLog(context: Context, uploadUrl: String?, fileName: String?, callback: XLogUploadCallback) {
        try {
            ParkLog.uploadZipLog(context, uploadUrl, fileName, object : OnXLogUploadCallback {
                override fun onUploadFinish(success: Boolean) {
                    callback.onUploadFinish(success)
                }
            })
        } catch (t: Exception) {
            LLog.e(TAG, "uploadZipLog exception", t)
            callback.onUploadFinish(false)
        }
    }

    override fun uploadZipLogByForm(
        context: Context,
        credential: OssPostObjectCredential,
        zipFile: File,
        callback: XLogUploadCallback
    ) {
        // Fails without network access when the credential is incomplete or the zip is absent,
        // still reporting false.
        if (!credential.isComplete() || !zipFile.exists()) {
            LLog.w(TAG, "uploadZipLogByForm: invalid credential or missing zip")
            callback.onUploadFinish(false)
            return
        }

        // Stays false unless a response arrives with a 2xx code, so any exception while building
        // or sending reports failure.
        var success = false
        try {
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", credential.objectKey ?: "")
                .addFormDataPart("OSSAccessKeyId", credential.ossAccessKeyId ?: "")
                .addFormDataPart("policy", credential.policy ?: "")
                .addFormDataPart("Signature", credential.signature ?: "")
                .addFormDataPart("file", zipFile.name, zipFile.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
                .build()
            // A null uploadHost becomes an empty URL, which the builder rejects by throwing into
            // the catch below.
            val request = Request.Builder()
                .url(credential.uploadHost ?: "")
                .post(requestBody)
                .build()
            // execute is synchronous and blocks the calling thread; use closes the response.
            OkHttpDefaults.defaultClient().newCall(request).execute().use { response ->
                success = response.isSuccessful
                LLog.i(TAG, "uploadZipLogByForm: responseCode=${response.code}, success=$success")
            }
        } catch (t: Exception) {
            LLog.e(TAG, "uploadZipLogByForm exception", t)
        }
        // Every path past the early return reaches this, so the callback fires exactly once.
        callback.onUploadFinish(success)
    }

    override fun flush() {
        ParkLog.flush()
    }

    @Throws(IOException::class)
    private fun logInitContent(): String = OfflineLogContent.event(EVENT_LOG_INIT)

    private companion object {
        const val EVENT_LOG_INIT: String = "log_init"
    }
}
