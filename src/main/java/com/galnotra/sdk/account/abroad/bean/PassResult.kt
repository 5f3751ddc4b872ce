/*
 * Holds an app user id and token, and masks the token whenever the object is turned into a string.
 */
package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.common.util.LLog

data class PassResult(
    val appUid: Long,
    val appToken: String,
) {
    override fun toString(): String {
        return "PassResult(appUid=$appUid, appToken=${LLog.mask(appToken)})"
    }
}
