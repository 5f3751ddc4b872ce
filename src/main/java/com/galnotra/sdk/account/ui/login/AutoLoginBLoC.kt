/*
 * Logs a remembered account in again (silent login at start): the saved uid, token and login type
 * become auto-login parameters for the account service. The outcome is a Result holding the
 * logged-in user and the refreshed remembered entry.
 */
package com.galnotra.sdk.account.ui.login

import android.app.Activity
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.spi.inject
import com.galnotra.sdk.common.constant.LoginType
import kotlinx.coroutines.CancellationException

internal object AutoLoginBLoC {
    private val accountService by inject<AccountService>()

    /**
     * Turns the remembered uid, token and login type into a User on the foreign or domestic
     * parameters, logs in, and returns the user with the remembered entry read after the login;
     * that entry may be null.
     */
    suspend fun loginSync(
        activity: Activity,
        userCache: AutoLoginUser,
        shouldRemoveOnFailure: Boolean,
        currentTimeSeconds: Long
    ): Result<Pair<User, AutoLoginUser?>> = try {
        val params = if (SDKConfig.isForeign()) AbroadAutoLoginParams() else DomesticAutoLoginParams()
        params.user = User(userCache.appUid, userCache.appToken, userCache.loginType)
        params.qrCodeLogin = userCache.isQrCodeLogin
        val user = accountService.login(activity, params)
        // Uses the caller's time in seconds, not the clock, as the last login time.
        user.lastLoginTime = currentTimeSeconds
        Result.success(user to AutoLoginUtil.getAutoLoginUser(user.appUid))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // The remembered entry is deleted only when the caller asked for that; otherwise it stays
        // for a later try.
        if (shouldRemoveOnFailure) removeAutoLoginUser(userCache)
        Result.failure(e)
    }

    /**
     * True when the caller asks for removal or when AutoLoginUtil's own rule calls for it.
     */
    fun shouldRemoveAutoLoginUser(user: AutoLoginUser, shouldRemoveOnFailure: Boolean): Boolean =
        shouldRemoveOnFailure || AutoLoginUtil.shouldRemoveAutoLoginUser(user)

    fun removeAutoLoginUser(user: AutoLoginUser) = AutoLoginUtil.deleteAutoLoginUser(user)
}

/**
 * Steps of a silent login; ShowSwitchAccount carries the uid of the account whose login failed.
 */
internal sealed class SilentLoginState {
    object Idle : SilentLoginState()
    object Loading : SilentLoginState()
    class Success(val user: User, val type: LoginType) : SilentLoginState()
    object Cancelled : SilentLoginState()
    class ShowSwitchAccount(val failedAppUid: Long) : SilentLoginState()
}
