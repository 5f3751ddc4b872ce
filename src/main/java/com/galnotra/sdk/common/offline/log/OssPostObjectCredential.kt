package com.galnotra.sdk.common.offline.log

/** The fields of an OSS PostObject form upload. */
data class OssPostObjectCredential(
    val objectKey: String?,
    val ossAccessKeyId: String?,
    val policy: String?,
    val signature: String?,
    val uploadHost: String?
) {
    fun isComplete(): Boolean =
        listOf(objectKey, ossAccessKeyId, policy, signature, uploadHost).none { it.isNullOrBlank() }
}
