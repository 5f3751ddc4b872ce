/*
 * Contract of the offline log: init with a Context, then tagged writes at five levels, exception
 * reports with a level and module, and flush. zipLog packs the files into a zip, and two uploads
 * send it and report success through XLogUploadCallback.
 */
package com.galnotra.sdk.common.offline.log

import android.content.Context
import com.galnotra.sdk.exception.LLHOfflineLogExceptionLevel
import java.io.File

/** The offline log: log files on the device, zipped and uploaded on request. */
interface XLogService {
    fun init(context: Context)

    fun v(tag: String?, msg: String?)

    fun i(tag: String?, msg: String?)

    fun d(tag: String?, msg: String?)

    fun w(tag: String?, msg: String?)

    fun e(tag: String?, msg: String?)

    fun e(tag: String?, msg: String?, tr: Throwable?)

    fun reportException(tag: String?, level: LLHOfflineLogExceptionLevel, module: String?, content: String?)

    fun zipLog(context: Context, fileName: String?): File?

    fun uploadZipLog(context: Context, uploadUrl: String?, fileName: String?, callback: XLogUploadCallback)

    /**
     * Uploads an existing zip with the form fields of an OssPostObjectCredential instead of a
     * plain upload URL.
     */
    fun uploadZipLogByForm(context: Context, credential: OssPostObjectCredential, zipFile: File, callback: XLogUploadCallback)

    fun flush()
}
