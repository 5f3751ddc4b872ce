/*
 * Prepares local files for upload and names them on the CDN. FauImageProcessor sniffs the source
 * and checks that it decodes. It then picks a power-of-two sample size that fits the pixel budget
 * and, unless nothing needs changing, writes a re-encoded copy into the task's tmp dir and records
 * it on the task. FauContentSniffer gives the content type from the leading bytes, and
 * FauObjectKeyResolver hashes the content into the object key. The processor and the resolver both
 * stop early once cancellation is seen.
 */
package com.galnotra.sdk.gamekit.fau

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

/** Re-encodes an image for upload into the task's tmp dir, within the decoded-pixel memory budget. */
internal object FauImageProcessor {
    class Output(val file: File, val contentType: String)

    fun process(
        source: File,
        config: FauUploadConfig.ImageProcessConfig,
        tmpDir: File,
        task: FauUploadTask,
    ): Output {
        val sniffed = FauContentSniffer.sniff(source)
        /**
         * Every failure the processor raises itself carries code 70000007: non-image content, an
         * undecodable file and a failed encode.
         */
        if (!sniffed.startsWith("image/")) throw FauImageProcessException(70000007, "not an image: $sniffed")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        /**
         * This pass only reads the dimensions, so no pixel memory is used. An unreadable file
         * leaves them non-positive.
         */
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw FauImageProcessException(70000007, "image decode failed")
        }
        val limit = config.maxMemoryBytes ?: Long.MAX_VALUE
        var sample = 1
        /**
         * Estimates 4 bytes per pixel and doubles the sample size until the estimate fits. For
         * example, 4000x3000 with a limit of 12,000,000 gives 48,000,000 at sample 1 and
         * 12,000,000 at sample 2, so the loop stops at 2. Integer division ends the loop at the
         * latest when a side reaches 0.
         */
        while (bounds.outWidth.toLong() / sample * (bounds.outHeight / sample) * 4 > limit) sample *= 2
        /**
         * When no downsampling is needed and no format is asked for, the source file goes up as it
         * is, with its sniffed type.
         */
        if (sample == 1 && config.targetFormat == null) return Output(source, sniffed)
        /**
         * Cancellation is checked here, before the costly full decode.
         */
        if (task.cancelRequested || task.isFinished) throw IOException("cancelled")
        // Without a target format a PNG stays PNG; everything else becomes JPEG.
        val png = config.targetFormat == null && sniffed == "image/png"

        /**
         * Any non-null targetFormat leads to JPEG. The format name itself is never compared.
         */
        val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw FauImageProcessException(70000007, "image decode failed")
        val ext = if (png) "png" else "jpg"
        tmpDir.mkdirs()
        /**
         * The name holds the task id and the sample size, so repeated runs for the same task and
         * sample write to the same file.
         */
        val out = File(tmpDir, "${FauKitServiceImpl.TMP_IMG_PREFIX}${task.taskId}_$sample.$ext")
        /**
         * The file is recorded on the task before anything is written, so a partly written file is
         * tracked as well.
         */
        task.addTmpFile(out)
        try {
            val ok = FileOutputStream(out).use { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            if (!ok) throw FauImageProcessException(70000007, "image encode failed")
        } finally {
            // The bitmap is freed whether encoding succeeds or throws.
            bitmap.recycle()
        }
        return Output(out, if (png) "image/png" else "image/jpeg")
    }

    private const val JPEG_QUALITY = 90
}

/** The content type from a file's leading bytes (magic numbers), else application/octet-stream. */
internal object FauContentSniffer {
    fun sniff(file: File): String {
        val head = ByteArray(12)
        val n = try {
            file.inputStream().use { it.read(head) }
        } catch (e: IOException) {
            -1
        }
        // Matches only when enough bytes were read. A failed read (-1) or a short file therefore
        // never matches.
        fun at(offset: Int, vararg bytes: Int) =
            n >= offset + bytes.size && bytes.indices.all { head[offset + it] == bytes[it].toByte() }
        return when {
            at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            at(0, 0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
            at(0, 'G'.code, 'I'.code, 'F'.code, '8'.code) -> "image/gif"
            // WebP needs both the RIFF tag at offset 0 and the WEBP tag at offset 8.
            at(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && at(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> "image/webp"
            at(4, 'f'.code, 't'.code, 'y'.code, 'p'.code) -> "video/mp4"
            else -> "application/octet-stream"
        }
    }
}

/**
 * The CDN object key: the MD5 of the file's content, followed by "_" and the caller's CDN file name
 * when one is given. Null when the file cannot be read or [isCancelled] turns true while hashing.
 */
internal object FauObjectKeyResolver {
    fun resolve(cdnFileName: String?, source: File, isCancelled: () -> Boolean): String? {
        val md5 = MessageDigest.getInstance("MD5")
        try {
            source.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // Checked before each 64 KB read, so a cancel stops the hash within one chunk.
                    if (isCancelled()) return null
                    val n = input.read(buf)
                    if (n < 0) break
                    md5.update(buf, 0, n)
                }
            }
        } catch (e: IOException) {
            return null
        }
        // Two lowercase hex digits per byte give a 32-character key.
        val hex = md5.digest().joinToString("") { "%02x".format(it) }
        val name = cdnFileName?.substringAfterLast('/')
        // For example, a cdnFileName of "shots/a.png" gives "<hex>_a.png". Null, blank or "shots/"
        // gives the hex alone.
        return if (name.isNullOrBlank()) hex else "${hex}_$name"
    }
}
