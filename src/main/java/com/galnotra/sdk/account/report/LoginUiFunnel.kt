/*
 * Analytics of the login screens: which login type the player picked, and how (mode).
 */
package com.galnotra.sdk.account.report

import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.report.LLHReport
import com.galnotra.sdk.report.dap.DAPEvent

object LoginUiFunnel {
    fun loginTypeSelect(type: LoginType, mode: String) = LLHReport.sendDAPEvent(DAPEvent("login_type_select").apply {
        setParams(mapOf("login_type" to type.loginType.toString(), "auth_type" to type.authType.toString(), "mode" to mode))
    })
}
