package com.galnotra.sdk.gamekit.fau

/**
 * 上传结束回调结果。
 */
data class FauUploadResult @JvmOverloads constructor(
    val taskId: String,
    val cdnUrl: String?,
    val contentType: String?,
    val errorCode: Int,
    val errorMessage: String?,
    val requestId: String,
    val backupCdnUrls: List<String> = emptyList()
)
