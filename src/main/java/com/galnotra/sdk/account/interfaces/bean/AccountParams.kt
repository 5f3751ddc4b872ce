/*
 * The parameters of a login or bind request: the login type they stand for, a session id that
 * ties the request's log lines together, the auto-login parameters of a remembered account, and the
 * credentials a third-party authorization gave.
 */
package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.domestic.params.OneKeyLoginParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import java.util.UUID

abstract class IAccountParams(val type: LoginType) {
    val sessionId: String = UUID.randomUUID().toString()
}

open class AutoLoginParams : IAccountParams(LoginType.TYPE_AUTO_LOGIN) {
    var user: User? = null
    var loginDegrade: Boolean = false
    var rememberAccount: Boolean = true
    var qrCodeLogin: Boolean = false
}

/** What a third-party sign-in gave: the player's id and token there, and the server's login type value. */
class AuthorizationParams(val uid: String, val token: String, val loginType: Int)

class ExtraInfo

/** The login fields of a one-key or third-party login; null for other parameters. */
fun getAuthParamsInfo(params: IAccountParams): Map<String, String>? = when (params) {
    is OneKeyLoginParams -> mapOf(
        "player_id" to params.phone, "pass" to params.token, "type" to params.type.loginType.toString(),
        "auth_type" to params.type.authType.toString(), "login_mode" to "3",
        "service_provider" to params.serviceProvider
    )
    is DomesticThirdPartyParams -> mapOf(
        "player_id" to params.authParams.uid, "pass" to params.authParams.token,
        "type" to params.type.loginType.toString(), "auth_type" to params.type.authType.toString()
    )
    else -> null
}
