/*
 * Decides whether a quick login or a Play Games Services login applies to a remembered user. If it
 * does, the login is started through the given Login with the caller's loading and silent-login
 * settings, and true is returned so callers can fall back to other flows otherwise.
 */
package com.galnotra.sdk.account.ui.login

import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog

internal object PgsOrQuickLogin {
    private const val TAG = "PgsOrQuickLogin"

    /**
     * try pgs or quick-login for the given user; returns false when not applicable
     */
    fun tryPgsOrQuickLogin(
        login: Login,
        user: AutoLoginUser?,
        showLoading: Boolean,
        silentPolicy: SilentLoginPolicy = SilentLoginPolicy.NONE
    ): Boolean {
        // A null params result means not applicable, so login is never called and false is
        // returned.
        val params = getPgsOrQuickLoginParams(user) ?: return false
        login.login(params, showLoading, silentPolicy)
        return true
    }

    private fun getPgsOrQuickLoginParams(user: AutoLoginUser?): QuickOrPgsLoginParams? {
        // Outside the foreign configuration neither login type applies.
        if (!SDKConfig.isForeign()) return null

        if (user != null &&
            user.loginType != LoginType.TYPE_QUICK_LOGIN &&
            user.loginType != LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN
        ) {
            LLog.d(TAG, "not pgs or quick user, skip: loginType=${user.loginType}")
            return null
        }
        // A null user falls back to the Play Games Services type, while a quick or PGS user keeps
        // its own type; for example, a quick-login user yields params with TYPE_QUICK_LOGIN.
        val loginType = user?.loginType ?: LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN
        return QuickOrPgsLoginParams(loginType)
    }
}
