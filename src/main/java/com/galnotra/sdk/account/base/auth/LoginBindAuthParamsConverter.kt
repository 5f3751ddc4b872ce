/*
 * Turns a login-plus-bind request into one flat string map of request fields. The login half fills
 * unprefixed keys such as player_id, pass and type. The bind half fills the same kinds of keys
 * with a plat_ prefix. Each half picks its keys by the concrete parameter class, and the finished
 * map goes to the debug log before it is returned.
 */
package com.galnotra.sdk.account.base.auth

import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.domestic.params.LoginBindAuthParams
import com.galnotra.sdk.account.domestic.params.OneKeyLoginParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.domestic.params.PhoneTokenParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.getAuthParamsInfo
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.ExtendParmsEncode
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.GeneralException

/**
 * Login type transformer for bind action
 */
class LoginBindAuthParamsConverter : AuthParamsConverter<LoginBindAuthParams> {
    /**
     * Throws GeneralException when a phone number cannot be encoded or when an auto login has no
     * user. Parameter types not matched in either when block add no keys, so the result can be
     * empty.
     */
    @Throws(GeneralException::class)
    override fun convert(
        params: LoginBindAuthParams,
        authContext: AuthContext
    ): Map<String, String> {
        val info = mutableMapOf<String, String>()

        val loginParams = params.loginAuthParams
        when (loginParams) {
            is PhoneParams -> {
                // A null result from the encoder stops the whole conversion instead of sending an
                // empty player_id.
                info["player_id"] = ExtendParmsEncode.getEnCodeNumber(
                    SDKConfig.context, loginParams.phoneNum
                ) ?: throw GeneralException(
                    40000003, "", null,
                )
                info["pass"] = loginParams.verificationCode
                info["type"] = loginParams.type.loginType.toString()
                info["auth_type"] = loginParams.type.authType.toString()
                // PhoneParams always sends login_mode "1" and PhoneTokenParams sends "8". For
                // example, a PhoneParams login bound with PhoneTokenParams yields login_mode=1 and
                // plat_login_mode=8.
                info["login_mode"] = "1"
                info["session_id"] = loginParams.sessionId.toString()
            }

            is PhoneTokenParams -> {
                info["player_id"] = loginParams.phone
                info["pass"] = loginParams.phoneToken
                info["type"] = loginParams.type.loginType.toString()
                info["auth_type"] = loginParams.type.authType.toString()
                info["login_mode"] = "8"
                info["session_id"] = loginParams.sessionId.toString()
            }

            is OneKeyLoginParams -> {
                // One-key login copies every key from getAuthParamsInfo unchanged. When that call
                // returns null, this branch adds nothing, not even type or session_id.
                val params = getAuthParamsInfo(loginParams)?.toMutableMap()
                if (params != null) {
                    info.putAll(params)
                }
            }

            is DomesticThirdPartyParams -> {
                val params = getAuthParamsInfo(loginParams)?.toMutableMap()
                if (params != null) {
                    // These two keys are written before putAll, so a type or session_id inside
                    // params overwrites them.
                    info["type"] = loginParams.type.loginType.toString()
                    info["session_id"] = loginParams.sessionId.toString()
                    info.putAll(params)
                }
            }

            is AutoLoginParams -> {
                // The user passed in the params wins; otherwise the stored auto-login user is
                // used, and if both are null the conversion throws. A null appToken is sent as an
                // empty pass.
                val autoUser = loginParams.user ?: UserManager.getInstance().autoLoginUser
                ?: throw GeneralException(
                    40000005, "",
                )
                info["player_id"] = autoUser.appUid.toString()
                info["pass"] = autoUser.appToken ?: ""
                info["type"] = loginParams.type.loginType.toString()
                info["session_id"] = loginParams.sessionId.toString()
            }

            else -> {
            }
        }

        val bindParams = params.bindAuthParams

        when (bindParams) {
            is PhoneParams -> {
                info["plat_player_id"] = ExtendParmsEncode.getEnCodeNumber(
                    SDKConfig.context, bindParams.phoneNum
                ) ?: throw GeneralException(
                    40000003, "", null,
                )
                info["plat_pass"] = bindParams.verificationCode
                info["plat_type"] = bindParams.type.loginType.toString()
                info["plat_auth_type"] = bindParams.type.authType.toString()
                info["plat_login_mode"] = "1"
            }

            is PhoneTokenParams -> {
                info["plat_player_id"] = bindParams.phone
                info["plat_pass"] = bindParams.phoneToken
                info["plat_type"] = bindParams.type.loginType.toString()
                info["plat_auth_type"] = bindParams.type.authType.toString()
                info["plat_login_mode"] = "8"
            }

            is OneKeyLoginParams -> {
                val params = getAuthParamsInfo(bindParams)?.toMutableMap()
                if (params != null) {
                    // Only these six keys are copied, each renamed with plat_; a missing key
                    // becomes an empty string, and any other key in the one-key map is dropped.
                    info["plat_player_id"] = params["player_id"] ?: ""
                    info["plat_pass"] = params["pass"] ?: ""
                    info["plat_type"] = params["type"] ?: ""
                    info["plat_login_mode"] = params["login_mode"] ?: ""
                    info["plat_auth_type"] = params["auth_type"] ?: ""
                    info["plat_service_provider"] = params["service_provider"] ?: ""
                }
            }

            is DomesticThirdPartyParams -> {
                val params = getAuthParamsInfo(bindParams)?.toMutableMap()
                if (params != null) {
                    // The id, pass and type are removed from the copy so that the putAll below
                    // does not add them without a prefix. plat_type is taken from the bind type
                    // instead.
                    val playerId = params.remove("player_id") ?: ""
                    val pass = params.remove("pass") ?: ""
                    params.remove("type")
                    info["plat_player_id"] = playerId
                    info["plat_pass"] = pass
                    info["plat_type"] = bindParams.type.loginType.toString()
                    // The remaining keys are merged without a prefix, so they can replace keys
                    // written by the login half, such as session_id.
                    info.putAll(params)
                }
            }

            else -> {
            }
        }
        info.forEach { (key, value) ->
            var shown = value
            // Only pass and plat_pass are masked; every other value, including the player ids, is
            // logged as it is.
            if (key == "pass" || key == "plat_pass") {
                shown = LLog.mask(shown)
            }
            LLog.d("LoginBindAuthParamsConverter", "info: $key = $shown")
        }
        return info
    }
}
