/*
 * Tracks one upload so that cancellation, progress and the final result stay consistent across
 * threads. The network call is held in an atomic slot that is replaced by a permanent tombstone on
 * finish, so a call installed afterwards is cancelled at once instead of running on. finishOnce is
 * the single exit: the first caller wins the finished flag, cancels the call, deletes temp files,
 * removes the task from the registry and posts onFinish to the UI thread. After that, progress
 * posts are suppressed.
 */
package com.galnotra.sdk.gamekit.fau

import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.runOnUiThread

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import okio.Timeout

/**
 * 单次上传任务内部状态。
 *
 * 并发安全：
 * - [cancelRequested]/[finished] 使用 Volatile/原子布尔。
 * - [callRef] 使用 [AtomicReference]，对外仅暴露 [installCall]/[tombstoneAndCancelCall]，
 *   避免「取消线程 vs 构建 [Call] 线程」竞态导致漏 cancel。
 */
internal class FauUploadTask(
    val taskId: String = UUID.randomUUID().toString(),
    val requestId: String = UUID.randomUUID().toString()
) {

    companion object {
        private const val TAG = "FauKitService"
        /** 终结后占位：此后 [installCall] 传入的 Call 将立即 cancel。 */
        private val TOMBSTONE: Call = object : Call {
            override fun request(): Request = throw UnsupportedOperationException()
            override fun execute(): Response = throw UnsupportedOperationException()
            override fun enqueue(responseCallback: Callback) =
                throw UnsupportedOperationException()
            override fun timeout(): Timeout = Timeout.NONE
            override fun clone(): Call = this
            override fun cancel() {}
            override fun isCanceled(): Boolean = true
            override fun isExecuted(): Boolean = true
        }
    }

    @Volatile var cancelRequested: Boolean = false
        private set
    private val finished = AtomicBoolean(false)

    /** [finishOnce] 在主线程送出 [FauUploadV2Callback.onFinish] 时置 true，之后的进度回调不再送出。 */
    @Volatile private var finishDelivered: Boolean = false

    /** 本任务产生的临时文件，供终结后清理。 */
    private val tmpFiles: MutableList<File> = mutableListOf()

    @Synchronized
    fun addTmpFile(file: File) {
        tmpFiles.add(file)
    }

    private val callRef = AtomicReference<Call?>(null)

    @Volatile var pendingFinishCallback: FauUploadV2Callback? = null

    @Volatile var maxProgress: Float = 0f

    fun installCall(call: Call) {
        // Retries the compare-and-set until it either stores the call or sees the tombstone, so a
        // finish racing with installation cannot leave a live call uncancelled.
        while (true) {
            val current = callRef.get()
            if (current === TOMBSTONE) {
                call.cancel()
                return
            }
            if (callRef.compareAndSet(current, call)) {
                return
            }
        }
    }

    fun tombstoneAndCancelCall() {
        // getAndSet swaps atomically, so each real call is cancelled by at most one tombstoning,
        // and repeated calls find only the tombstone.
        val old = callRef.getAndSet(TOMBSTONE)
        if (old != null && old !== TOMBSTONE) {
            old.cancel()
        }
    }

    fun requestCancel() {
        cancelRequested = true
    }

    fun postProgress(progress: Float, callback: FauProgressCallback?) {
        // Progress is checked twice: finished filters before posting, and finishDelivered drops
        // updates already queued on the UI thread when onFinish runs first.
        if (callback != null && !finished.get()) {
            runOnUiThread {
                if (!finishDelivered) callback.onProgress(progress)
            }
        }
    }

    /**
     * 幂等终结。CAS(false→true) 仅一次成功；取消 OkHttp *Call*，在主线程 [onFinish]，
     * 并 [FauUploadTaskRegistry.remove] + [cleanupTmpFiles]。
     *
     * @return 是否由本次调用完成终结（false = 已发生过其它终结）。
     */
    fun finishOnce(
        errorCode: Int,
        errorMessage: String? = null,
        cdnUrl: String? = null,
        contentType: String? = null,
        backupCdnUrls: List<String> = emptyList(),
        callback: FauUploadV2Callback
    ): Boolean {
        // Only the first caller passes. Later callers return false without invoking their
        // callback.
        if (!finished.compareAndSet(false, true)) return false
        tombstoneAndCancelCall()
        cleanupTmpFiles()
        FauUploadTaskRegistry.remove(taskId)
        val result = FauUploadResult(
            taskId = taskId,
            cdnUrl = cdnUrl,
            contentType = contentType,
            errorCode = errorCode,
            errorMessage = errorMessage,
            requestId = requestId,
            backupCdnUrls = backupCdnUrls
        )
        LLog.reportTraceLog(
            TAG,
            "[FAU] finish taskId=$taskId code=$errorCode contentType=$contentType backupCdn=${backupCdnUrls.size}"
        )
        runOnUiThread {
            finishDelivered = true
            callback.onFinish(result)
        }
        return true
    }

    @Synchronized
    fun cleanupTmpFiles() {
        for (f in tmpFiles) {
            // A failure deleting one file does not stop the remaining files from being deleted.
            runCatching {
                if (f.exists()) f.delete()
            }
        }
    }

    val isFinished: Boolean get() = finished.get()
}
