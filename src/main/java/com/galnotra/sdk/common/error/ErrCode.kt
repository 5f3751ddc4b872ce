package com.galnotra.sdk.common.error

import com.galnotra.sdk.core.async.GeneralException

/** The error code a failure carries: a GeneralException's errCode, else -1. */
fun getErrCode(e: Throwable): Int = (e as? GeneralException)?.errCode ?: -1

@JvmName("errCodeOf")
fun Throwable.getErrCode(): Int = getErrCode(this)
