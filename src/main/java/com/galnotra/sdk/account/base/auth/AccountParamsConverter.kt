/*
 * The request fields of any login parameters. The abroad kinds (email, quick, third party) are
 * mapped here; the domestic kinds and auto login go through LoginBindAuthParamsConverter, whose
 * login half this reuses. To bind an abroad credential, its fields are sent with the plat_ prefix
 * beside the login half.
 */
package com.galnotra.sdk.account.base.auth

import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.domestic.params.LoginBindAuthParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.util.DeviceUtils

class AccountParamsConverter : AuthParamsConverter<IAccountParams> {
    private val loginBind = LoginBindAuthParamsConverter()

    override fun convert(params: IAccountParams, authContext: AuthContext): Map<String, String> {
        val type = mapOf(
            "type" to params.type.loginType.toString(),
            "auth_type" to params.type.authType.toString(),
            "session_id" to params.sessionId
        )
        return when (params) {
            is EmailLoginParams -> type + mapOf(
                "player_id" to params.account,
                "pass" to (params.code ?: params.password ?: ""),
                "login_mode" to if (params.code != null) "1" else "2"
            )
            is QuickOrPgsLoginParams -> type + ("player_id" to DeviceUtils.getQuickLoginPlayerID().orEmpty())
            is ThirdAbroadParams -> type + mapOf("player_id" to params.authParams.uid, "pass" to params.authParams.token)
            is LoginBindAuthParams -> when (val bind = params.bindAuthParams) {
                is EmailLoginParams, is ThirdAbroadParams ->
                    loginBind.convert(LoginBindAuthParams(params.loginAuthParams, null), authContext) +
                        convert(bind, authContext).filterKeys { it != "session_id" }.mapKeys { "plat_" + it.key }
                else -> loginBind.convert(params, authContext)
            }
            else -> loginBind.convert(LoginBindAuthParams(params, null), authContext)
        }
    }
}
