/*
 * Single-method callback told whether a log upload succeeded.
 */
package com.galnotra.sdk.common.offline.log

fun interface XLogUploadCallback {
    fun onUploadFinish(success: Boolean)
}
