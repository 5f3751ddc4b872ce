/*
 * Carries an error code and message, formatted into the exception message as "[errCode]errMsg".
 */
package com.galnotra.sdk.parkway

open class GetParkwayConfigException(
    val errCode: String,
    val errMsg: String = "",
    cause: Throwable? = null,
) : Exception("[$errCode]$errMsg", cause)
