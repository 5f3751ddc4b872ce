/*
 * Hands the outcome of a login, switch or bind to the SDK's observers (the game's bridge): a login
 * as onLoginFinish / onLoginFailed, a switch as onSwitchAccountFinish / onSwitchAccountFailed, a
 * bind as onBindFinish. The extra string is a JSON object with the login type value and whether the
 * account was registered by this login. An abort (the SDK shut down, or a new login started)
 * silences screens that were still open.
 */
package com.galnotra.sdk.account.notification

import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object AccountNotification {
    enum class LoginScene { LOGIN, SWITCH }

    private val aborts = AtomicInteger()

    class LoginAbortWatcher internal constructor(private val at: Int) {
        val aborted: Boolean get() = aborts.get() != at
    }

    fun newLoginAbortWatcher() = LoginAbortWatcher(aborts.get())

    /** The SDK shut down: screens opened and logins started before this call report nothing, and nobody is logged in. */
    @JvmStatic
    fun abortLogin() {
        aborts.incrementAndGet()
        UserManager.getInstance().logout()
    }

    private fun extra(user: User, type: LoginType) =
        JSONObject().put("login_type", type.loginType).put("is_new_reg", user.userInfo.isNewReg).toString()

    fun notifyLoginSuccess(scene: LoginScene, user: User, type: LoginType) {
        LilithSDK.getInstance().notifyObservers {
            if (scene == LoginScene.SWITCH) it.onSwitchAccountFinish(user.appUid, extra(user, type), type)
            else it.onLoginFinish(user.appUid, extra(user, type), type, user.appToken)
        }
    }

    fun notifyLoginFail(scene: LoginScene, type: LoginType, errCode: Int) {
        LilithSDK.getInstance().notifyObservers {
            if (scene == LoginScene.SWITCH) it.onSwitchAccountFailed(type, errCode) else it.onLoginFailed(type, errCode)
        }
    }

    /** notifySwitchAccount: report as a switch (else as a login); notifySuccess / notifyError: which outcomes to report. */
    fun notifyLoginResult(
        notifySwitchAccount: Boolean,
        notifySuccess: Boolean,
        notifyError: Boolean,
        loginType: LoginType,
        result: CallResult<out User, *>
    ) {
        val scene = if (notifySwitchAccount) LoginScene.SWITCH else LoginScene.LOGIN
        when (result) {
            is CallResult.Success -> if (notifySuccess) {
                notifyLoginSuccess(scene, result.value, result.value.loginType ?: loginType)
            }
            is CallResult.Error -> if (notifyError) notifyLoginFail(scene, loginType, result.errCode)
        }
    }

    fun notifyBindFinish(success: Boolean, user: User, type: LoginType) {
        LilithSDK.getInstance().notifyObservers { it.onBindFinish(success, user.appUid, extra(user, type), type) }
    }
}
