package com.galnotra.sdk.core.async

/** A failure with an SDK or server error code. */
open class GeneralException @JvmOverloads constructor(
    val errCode: Int,
    val errMsg: String? = "",
    cause: Throwable? = null
) : Exception(errMsg, cause)
