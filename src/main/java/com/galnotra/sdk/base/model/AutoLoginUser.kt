/*
 * A remembered account that can be logged in again without asking: its uid, token, login type,
 * name and last login time. Two entries are the same account when their uids match, so a refreshed
 * token or name does not make a new entry.
 */
package com.galnotra.sdk.base.model

import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog

class AutoLoginUser(
    val appUid: Long,
    var appToken: String?,
    val loginType: LoginType?,
    var name: String?,
    val lastLoginTime: Long
) {
    var isQrCodeLogin: Boolean = false

    override fun equals(other: Any?): Boolean = other is AutoLoginUser && other.appUid == appUid

    override fun hashCode(): Int = appUid.hashCode()

    override fun toString(): String =
        "AutoLoginUser(appUid=$appUid, appToken=${LLog.mask(appToken)}, loginType=$loginType, name=$name)"
}
