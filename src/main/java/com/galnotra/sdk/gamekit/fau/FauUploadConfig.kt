package com.galnotra.sdk.gamekit.fau

import android.net.Uri

/**
 * What uploadFileV2 uploads: exactly one of [localFilePath] / [localFileUri], the uploader's uid, an
 * optional CDN file name, upload_url options and optional image processing.
 */
class FauUploadConfig @JvmOverloads constructor(
    var localFilePath: String? = null,
    var localFileUri: Uri? = null,
    var uid: Long = 0L,
    var cdnFileName: String? = null,
    var fauConfig: FauConfig? = null,
    var imageProcessConfig: ImageProcessConfig? = null,
) {
    /** upload_url query options: cache_control and extra query parameters. */
    class FauConfig @JvmOverloads constructor(
        var cacheControl: String? = null,
        var ext: Map<String, String>? = null,
    )

    /** Re-encode the image ("jpg" only, or null to keep its format) within [maxMemoryBytes] of decoded pixels. */
    class ImageProcessConfig @JvmOverloads constructor(
        var targetFormat: String? = null,
        var maxMemoryBytes: Long? = null,
    )

    /** A deep copy, so that changes the caller makes after the call do not reach the upload. */
    fun snapshot(): FauUploadConfig = FauUploadConfig(
        localFilePath,
        localFileUri,
        uid,
        cdnFileName,
        fauConfig?.let { FauConfig(it.cacheControl, it.ext?.toMap()) },
        imageProcessConfig?.let { ImageProcessConfig(it.targetFormat, it.maxMemoryBytes) },
    )
}
