package com.galnotra.sdk.common.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** Picking an image from the gallery and reading it back. */
object BitmapUtils {
    @JvmStatic
    fun startImagePicker(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), requestCode)
    }

    /** The picked image, null when there is none or it cannot be read. */
    @JvmStatic
    fun handleImagePickResult(activity: Activity, data: Intent?): Bitmap? {
        val uri = data?.data ?: return null
        return getScaledBitmapSafely(getRealPathFromUri(activity, uri) ?: return null, activity)
    }

    /** A file path for the picked content: the media store's own, else a copy in the cache dir. */
    @JvmStatic
    fun getRealPathFromUri(activity: Activity, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        try {
            activity.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
                if (column >= 0 && it.moveToFirst()) it.getString(column)?.takeIf { p -> File(p).canRead() }?.let { p -> return p }
            }
            val copy = File(activity.cacheDir, "picked_${System.currentTimeMillis()}")
            activity.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } } ?: return null
            return copy.path
        } catch (e: Exception) {
            LLog.w("BitmapUtils", "getRealPathFromUri failed", e)
            return null
        }
    }

    /** The image decoded at most at screen size (sampled down by powers of two), null on failure. */
    @JvmStatic
    fun getScaledBitmapSafely(filePath: String, activity: Activity): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, bounds)
        val metrics = activity.resources.displayMetrics
        var sample = 1
        while (sample < 64 && (bounds.outWidth / (sample * 2) >= metrics.widthPixels || bounds.outHeight / (sample * 2) >= metrics.heightPixels)) sample *= 2
        return try {
            BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: OutOfMemoryError) {
            null
        }
    }
}
