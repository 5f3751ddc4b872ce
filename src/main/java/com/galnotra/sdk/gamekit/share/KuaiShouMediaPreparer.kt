package com.galnotra.sdk.gamekit.share

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.galnotra.sdk.common.util.LLog
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

/**
 * Turns the media selected for a Kuaishou share into paths that can be handed over.
 *
 *  - Sources that are not `content://` are forwarded as-is.
 *  - `content://` sources are either checked for readability and forwarded, or streamed into a
 *    private cache copy. Sources are handled in parallel on the IO dispatcher, and each copy checks
 *    its cancellation signal between buffers, so a copy that is cancelled stops.
 *
 * Work runs on [Dispatchers.IO] and the caller waits no longer than the given budget, [BUDGET_MS]
 * by default. Cache copies older than [COPY_TTL_MS] are swept before new ones are made.
 */
internal object KuaiShouMediaPreparer {

    private const val TAG = "KuaiShouMediaPreparer"

    /** Buffer size for streaming a copy. */
    private const val COPY_BUFFER_SIZE = 64 * 1024

    private val COPY_TTL_MS = TimeUnit.DAYS.toMillis(1)

    private const val COPY_DIR = "kuaishou_share"

    private const val SCHEME_CONTENT = "content"

    /** Maximum number of sources read at once. */
    private const val MAX_CONCURRENT_IO = 4

    /** Default wall-clock bound on preparing a whole selection, copying included. */
    const val BUDGET_MS = 10_000L

    /**
     * Workers may outlive the budget; a copy that finishes after its source was cancelled is
     * discarded by its worker.
     */
    private val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lives on the object, so concurrent prepare calls share the same four permits rather than
     * getting four each.
     */
    private val ioPermits = Semaphore(MAX_CONCURRENT_IO)

    /**
     * A null path is never read; it comes back as null in its slot.
     */
    class Item(val path: String?, val kind: Kind)

    /** The media type a source is expected to be. */
    enum class Kind(val mimePrefix: String) {
        IMAGE("image/"),
        VIDEO("video/"),
    }

    fun needsPreparation(items: List<Item>): Boolean =
        items.any { isContentUri(it.path) }

    /** Deletes every path in [prepared] that is a cache copy made here. */
    fun discard(context: Context, prepared: List<String?>) {
        // Paths outside the copy directory, and nulls, are skipped, so the whole prepare result
        // can be passed here.
        for (path in prepared) discardCopy(context, path)
    }

    /**
     * Resolves every source into the path handed to Kuaishou, keeping source order. Sources that are
     * not `content://` are forwarded as-is; a `content://` source is either forwarded after a
     * readability check or replaced by a private cache copy, and a dropped source leaves null.
     * Returns after roughly [budgetMs] at most; sources still unfinished then are cancelled and
     * stay null.
     */
    suspend fun prepare(context: Context, items: List<Item>, budgetMs: Long = BUDGET_MS): List<String?> =
        withContext(Dispatchers.IO) {
            val prepared = arrayOfNulls<String>(items.size)
            // One job per distinct source, fanned out to every slot that names it: the same uri
            // selected twice is read once.
            val slotsBySource = LinkedHashMap<Pair<String, Kind>, MutableList<Int>>()
            items.forEachIndexed { index, item ->
                val path = item.path
                // Nulls and non-content paths are final at once and never reach a worker or the
                // cache.
                if (path == null || !isContentUri(path)) {
                    prepared[index] = path
                    return@forEachIndexed
                }
                // The kind is part of the key, so one uri selected once as IMAGE and once as VIDEO
                // gets two jobs. Example: [content A image, /sd/b.jpg, content A image] gives slot
                // 1 = "/sd/b.jpg" and one job for A covering slots [0, 2].
                slotsBySource.getOrPut(path to item.kind) { mutableListOf() } += index
            }

            if (slotsBySource.isEmpty()) return@withContext prepared.toList()

            // Sweep copies left over from earlier prepares before making new ones.
            clearStaleCopies(context)

            // One signal per distinct source. It is checked by the worker, passed to the resolver
            // calls and cancelled on timeout, which is how a worker learns that its result is no
            // longer wanted.
            val signals = slotsBySource.keys.associateWith { CancellationSignal() }

            // Workers run on workerScope, not as children of this withContext. The timeout
            // therefore does not wait for them to finish, and SupervisorJob keeps one failing
            // worker from cancelling the rest.
            val jobs = slotsBySource.map { (source, slots) ->
                workerScope.launch {
                    try {
                        // Acquired outside the inner try, so a job cancelled while waiting here
                        // throws without releasing a permit it never got.
                        ioPermits.acquire()
                        val path = try {
                            // A source whose wait for a permit outlasted the budget is skipped
                            // without opening it.
                            if (signals.getValue(source).isCanceled) null
                            else prepareOne(context, slots.first(), source.first, source.second, signals.getValue(source))
                        } finally {
                            ioPermits.release()
                        }
                        // Shares the lock with the snapshot below. A worker that enters after the
                        // snapshot always sees the cancelled signal and deletes its copy. One that
                        // enters before has its path included.
                        synchronized(prepared) {
                            if (signals.getValue(source).isCanceled) {
                                // The prepare has timed out; nobody will use this copy.
                                discardCopy(context, path)
                                return@launch
                            }
                            for (slot in slots) prepared[slot] = path
                        }
                    } catch (t: CancellationException) {
                        // A cancelled job ends quietly.
                    } catch (t: Exception) {
                        // One source throwing must not take the batch down with it.
                        LLog.w(TAG, "prepare media #${slots.first()} crashed: ${t.javaClass.simpleName}")
                    }
                }
            }

            // On timeout, a copy that still finishes afterwards is discarded by its worker and its
            // slots stay null in this snapshot.
            val finished = try {
                withTimeoutOrNull(budgetMs) { jobs.joinAll() } != null
            } catch (e: CancellationException) {
                // The caller is gone: stop the workers and drop the copies already made.
                synchronized(prepared) { signals.values.forEach(CancellationSignal::cancel); discard(context, prepared.toList()) }
                jobs.forEach { it.cancel() }
                throw e
            }
            // The signals are cancelled inside the same lock that guards the snapshot, so no
            // worker can write a slot between the cancel and the copy.
            val result = synchronized(prepared) {
                // Cancel outstanding reads; a copy in progress stops between buffers.
                if (!finished) signals.values.forEach(CancellationSignal::cancel)
                prepared.toList()
            }

            if (!finished) {
                // Cancelling the jobs wakes workers still waiting on a permit. A worker already
                // inside a read is stopped through its signal instead.
                jobs.forEach { it.cancel() }
                // Counts every non-null slot, passed-through paths included, against the full item
                // count.
                LLog.w(TAG, "media prepare timed out after ${budgetMs}ms, kept ${result.count { it != null }}/${items.size}")
            }
            result
        }

    /** Resolves a single `content://` source; returns the path to forward, or null to drop it. */
    private fun prepareOne(
        context: Context,
        index: Int,
        path: String,
        kind: Kind,
        cancellationSignal: CancellationSignal,
    ): String? {
        val uri = Uri.parse(path).normalizeScheme()
        // The last path segment is decoded and may still contain '/', so only the part after the
        // final '/' is used as the name.
        val name = uri.lastPathSegment.orEmpty().substringAfterLast('/')

        // A name with no image or video extension, such as a numeric media id, is handled by
        // copyToCache, which types it from the provider.
        val mime = mediaMimeOf(name)
        if (mime == null) {
            // The name gives no media type: copy the source and judge it by what the provider reports.
            return copyToCache(context, index, uri, kind, cancellationSignal)
        }
        // The extension names a media type of the other kind, for example "clip.mp4" requested as
        // IMAGE, so it is dropped without being opened.
        if (!mime.startsWith(kind.mimePrefix)) {
            LLog.w(TAG, "drop media #$index (${uri.authority}): not $kind by name")
            return null
        }

        // Typed by name: forward the original if it can be read.
        return if (isReadable(context, index, uri, cancellationSignal)) path else null
    }

    /** Reads the first byte, so an unreadable or empty source is dropped. */
    private fun isReadable(
        context: Context,
        index: Int,
        uri: Uri,
        cancellationSignal: CancellationSignal,
    ): Boolean {
        // null means the provider returned no descriptor, and -1 means the stream is empty. Both
        // cases drop the source below, as does any exception while opening or reading.
        val first = try {
            context.contentResolver.openAssetFileDescriptor(uri, "r", cancellationSignal)
                ?.use { it.createInputStream().use { input -> input.read() } }
        } catch (t: Exception) {
            LLog.w(TAG, "drop media #$index (${uri.authority}): unreadable, ${t.javaClass.simpleName}")
            return false
        }
        if (first == null || first < 0) {
            LLog.w(TAG, "drop media #$index (${uri.authority}): no content (opened=${first != null})")
            return false
        }
        return true
    }

    /**
     * Streams the source into a temp file under the copy directory, named by the extension
     * [extensionOf] allows. Returns the copy's path, or null if the source was refused, empty or the
     * copy failed; a failed copy is deleted.
     */
    private fun copyToCache(
        context: Context,
        index: Int,
        uri: Uri,
        kind: Kind,
        cancellationSignal: CancellationSignal,
    ): String? {
        var target: File? = null
        return try {
            // Decided before any file is created, so a refused source leaves nothing behind in the
            // cache.
            val extension = extensionOf(context, uri, kind, cancellationSignal)
            if (extension == null) {
                LLog.w(TAG, "drop media #$index (${uri.authority}): provider type is not $kind")
                return null
            }
            val dir = copyDir(context).apply { mkdirs() }
            // createTempFile gives each copy a unique name. Two jobs for the same uri, one per
            // kind, therefore never write to the same file.
            val file = File.createTempFile(COPY_PREFIX, ".$extension", dir)
            target = file
            val opened: AssetFileDescriptor? =
                context.contentResolver.openAssetFileDescriptor(uri, "r", cancellationSignal)
            opened?.use { source ->
                source.createInputStream().use { input ->
                    file.outputStream().use { output -> copyStream(input, output, cancellationSignal) }
                }
            }
            // A null descriptor or a zero-byte copy counts as nothing to share. The empty temp
            // file is deleted here because there is no exception for the catch below to handle.
            if (opened == null || file.length() == 0L) {
                LLog.w(TAG, "drop media #$index (${uri.authority}): nothing to copy (opened=${opened != null})")
                file.delete()
                return null
            }
            file.absolutePath
        } catch (t: Exception) {
            // This also covers OperationCanceledException from copyStream. A copy cancelled midway
            // leaves no partial file and returns null.
            target?.delete()
            LLog.w(TAG, "drop media #$index (${uri.authority}): copy failed, ${t.javaClass.simpleName}")
            null
        }
    }

    /**
     * The extension to name the copy by, or null to refuse it. A provider whose own type belongs to
     * the other kind is refused; otherwise the extension of the provider's type is used, else that of
     * the display name, as long as it maps to [kind].
     */
    private fun extensionOf(
        context: Context,
        uri: Uri,
        kind: Kind,
        cancellationSignal: CancellationSignal,
    ): String? {
        // A null provider type becomes "", which is neither image nor video, so the check below
        // lets it through to the name checks.
        val providerType = context.contentResolver.getType(uri).orEmpty()
        // Example: IMAGE requested and the provider says "video/mp4" gives an immediate null. A
        // non-media type such as "application/octet-stream" continues to the name checks.
        if (isMediaMime(providerType) && !providerType.startsWith(kind.mimePrefix)) return null

        // The extension is kept only when the provider type has the wanted prefix and the platform
        // maps a dummy name with that extension back to a media type.
        MimeTypeMap.getSingleton().getExtensionFromMimeType(providerType)
            ?.takeIf { providerType.startsWith(kind.mimePrefix) && mediaMimeOf("x.$it") != null }
            ?.let { return it }

        val displayName = context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null, cancellationSignal)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        // A display name without a '.' gives an empty extension, which falls through to null.
        val displayExtension = displayName?.substringAfterLast('.', "").orEmpty()
        if (displayExtension.isNotEmpty()) {
            mediaMimeOf("x.$displayExtension")?.let { if (it.startsWith(kind.mimePrefix)) return displayExtension }
        }

        return null
    }

    /**
     * Copies [input] to [output], checking the signal between buffers so a cancelled copy stops
     * with [android.os.OperationCanceledException].
     */
    private fun copyStream(
        input: InputStream,
        output: OutputStream,
        cancellationSignal: CancellationSignal,
    ) {
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        while (true) {
            // Checked before every read, so a cancelled copy stops after at most one more 64 KB
            // buffer. Example: a 200 KB source takes three full reads, one read of 8192 bytes,
            // then -1.
            cancellationSignal.throwIfCanceled()
            val length = input.read(buffer)
            if (length < 0) return
            output.write(buffer, 0, length)
        }
    }

    /** The image or video mime type the platform maps this file name to, or null. */
    private fun mediaMimeOf(name: String): String? =
        (try {
            // The platform file-name map may return null. Any exception it throws is also treated
            // as an unknown type.
            URLConnection.getFileNameMap().getContentTypeFor(name)
        } catch (e: Exception) {
            null
        })?.takeIf(::isMediaMime)

    private fun isMediaMime(mime: String): Boolean =
        mime.startsWith(Kind.IMAGE.mimePrefix) || mime.startsWith(Kind.VIDEO.mimePrefix)

    /**
     * The scheme comparison ignores case. A null or empty path is never treated as content.
     */
    private fun isContentUri(path: String?): Boolean =
        !path.isNullOrEmpty() && Uri.parse(path).scheme.equals(SCHEME_CONTENT, ignoreCase = true)

    /** Cache directory holding the copies. */
    private fun copyDir(context: Context): File =
        File(context.cacheDir, COPY_DIR)

    private fun clearStaleCopies(context: Context) {
        // Example: with the current time at T, any file in the copy directory last modified before
        // T − 86,400,000 is deleted, including copies no discard call ever removed.
        val threshold = System.currentTimeMillis() - COPY_TTL_MS
        copyDir(context).listFiles()
            ?.filter { it.lastModified() < threshold }
            ?.forEach(File::delete)
    }

    /** Deletes [prepared] if it is a copy made here; other paths are left alone. */
    private fun discardCopy(context: Context, prepared: String?) {
        val file = prepared?.let(::File) ?: return
        // File equality compares path strings. Only a path whose parent is written exactly as the
        // copy directory matches, as the absolute paths that copyToCache returns do.
        if (file.parentFile == copyDir(context)) file.delete()
    }

    private const val COPY_PREFIX = "kwai"
}
