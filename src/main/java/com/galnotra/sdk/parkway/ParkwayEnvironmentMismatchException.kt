/*
 * Always uses code 30010008, giving messages of the form "[30010008]errMsg".
 */
package com.galnotra.sdk.parkway

class ParkwayEnvironmentMismatchException(
    errMsg: String,
    cause: Throwable? = null,
) : GetParkwayConfigException(
    errCode = "30010008",
    errMsg = errMsg,
    cause = cause,
)
