package com.galnotra.sdk.gamekit.share

import android.content.Context
import android.net.Uri
import com.galnotra.sdk.common.util.LLog
import java.io.File

/** Turns share paths into local file paths: content:// is copied into cacheDir/park_share, file:// unwrapped. */
object ParkShareUtils {
    private const val DIR = "park_share"

    @JvmStatic
    fun uriToFile(context: Context, path: String?): String? {
        // Null and empty input are returned as they are.
        if (path.isNullOrEmpty()) return path
        val uri = Uri.parse(path)
        return when (uri.scheme?.lowercase()) {
            "file" -> uri.path
            "content" -> copy(context, uri)
            else -> path
        }
    }

    /** Each path converted; those that cannot be read are left out. */
    @JvmStatic
    fun uriToFileForList(context: Context, paths: List<String>?): ArrayList<String>? =
        paths?.mapNotNullTo(ArrayList()) { uriToFile(context, it) }

    private fun copy(context: Context, uri: Uri): String? = try {
        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val name = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
        // createTempFile adds a unique part after "share", so copies of the same name do not
        // overwrite each other.
        val file = File.createTempFile("share", "_$name", dir)
        val input = context.contentResolver.openInputStream(uri)
        // When the resolver yields no stream, the empty temp file is removed and the path is
        // dropped.
        if (input == null) {
            file.delete()
            null
        } else {
            input.use { ins -> file.outputStream().use { ins.copyTo(it) } }
            file.absolutePath
        }
    } catch (e: Exception) {
        // Only the authority and the exception type are logged, not the full URI.
        LLog.w("ParkShareUtils", "copy ${uri.authority} failed: ${e.javaClass.simpleName}")
        null
    }
}
