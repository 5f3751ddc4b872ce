/*
 * Request bodies that stream a file to OkHttp in 8 KB chunks and report progress. The base class
 * passes each fraction to its listener. The v2 subclass wraps that listener so that a cancelled or
 * finished task aborts the write, and only values above the task's highest progress so far are
 * passed on.
 */
package com.galnotra.sdk.gamekit.fau

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.IOException

/** Streams [delegate] and reports the fraction written (0..1) after each chunk. */
open class FauProgressRequestBody(
    private val delegate: File,
    private val contentType: MediaType?,
    private val listener: ProgressListener,
) : RequestBody() {
    override fun contentType(): MediaType? = contentType

    /**
     * Read from the file each time it is asked, so the total follows the file's size at that
     * moment.
     */
    override fun contentLength(): Long = delegate.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        delegate.source().use { source ->
            while (true) {
                val n = source.read(sink.buffer, CHUNK)
                if (n < 0) break
                written += n
                sink.flush()
                // An empty file reports 1f rather than dividing by zero.
                listener.onProgress(if (total > 0) written.toFloat() / total else 1f)
            }
        }
    }

    private companion object {
        const val CHUNK = 8 * 1024L
    }
}

/** v2 body: stops with an IOException once the task is cancelled or finished; progress only rises. */
internal class FauProgressRequestBodyV2(
    delegate: File,
    contentType: MediaType?,
    task: FauUploadTask,
    listener: (Float) -> Unit,
) : FauProgressRequestBody(delegate, contentType, ProgressListener { progress ->
    if (task.cancelRequested || task.isFinished) throw IOException("cancelled")
    /**
     * A repeated writeTo, for example on a retry, starts again from 0. Only strictly higher values
     * are stored and forwarded, so the caller never sees progress fall back.
     */
    if (progress > task.maxProgress) {
        task.maxProgress = progress
        listener(progress)
    }
})
