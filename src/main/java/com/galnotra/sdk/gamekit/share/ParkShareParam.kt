package com.galnotra.sdk.gamekit.share

enum class ParkShareType {
    PHOTO,
    PHOTO_AND_TEXT,
    VIDEO,
    TEXT,
    LINK,
}

/** One share request for ParkShareManager; paths may be file paths, file:// or content:// URIs. */
data class ParkShareParam @JvmOverloads constructor(
    val shareType: ParkShareType,
    val shareTitle: String? = null,
    val summary: String? = null,
    val targetUrl: String? = null,
    val localFilePath: String? = null,
    val photoPathList: List<String>? = null,
    val thumbPath: String? = null,
    val isTiktokGreenScreen: Boolean = false,
)
