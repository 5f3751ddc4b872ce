/*
 * Runs three login flows as coroutines: third-party authorization followed by login, a direct
 * login with given params, and an auto-login from a saved user. Each flow reports its outcome to
 * the constructor callbacks and then to the registered request listeners. loginThirdParty and
 * login go through launch, which cancels any still-running job, so only the newest of those
 * requests completes; a cancelled flow reports nothing. Every failure ends in handleLoginFail. It
 * either reports silent environment errors straight to onLoginFail or hands the error to
 * LoginErrorHelper, and in both cases it notifies the fail listeners afterwards.
 */
package com.galnotra.sdk.account.ui.login

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams
import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.account.ui.LoginErrorHelper
import com.galnotra.sdk.account.ui.ThirdPartyAuthErrorHelper
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.spi.inject
import com.galnotra.sdk.base.ui.runLoading
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.GeneralException
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

internal class Login(
    val activity: Activity,
    val lifecycleScope: CoroutineScope,
    val onLoginSuccess: (User, IAccountParams) -> Unit,
    val onLoginFail: (Throwable, IAccountParams, AutoLoginUser?) -> Unit,
    val onLoginCancel: (Throwable, IAccountParams) -> Unit,
    val onSwitchAccount: (Throwable, IAccountParams) -> Unit,
    val onLoginBind: ((GeneralException, IAccountParams) -> Unit)? = null,
    val onAuthFail: (Throwable, LoginType) -> Unit = { _, _ -> },
    val reLogin: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "Login"
    }

    // Holds the coroutine from the most recent launch so that the next launch can cancel it.
    // loginWithAutoLoginUser never sets it.
    private var job: Job? = null
    // A copy-on-write set lets a listener be removed on ON_DESTROY while an emit loop is
    // iterating. Adding the same lambda instance twice keeps only one copy.
    private val onRequestSuccessCallbacks = CopyOnWriteArraySet<(User, IAccountParams) -> Unit>()
    private val onRequestFailCallbacks = CopyOnWriteArraySet<(Throwable, IAccountParams) -> Unit>()

    private val accountService by inject<AccountService>()

    fun whenRequestSuccess(owner: LifecycleOwner, block: (User, IAccountParams) -> Unit) {
        addCallbacksWithOwner(owner, onRequestSuccessCallbacks, block)
    }

    fun whenRequestFail(owner: LifecycleOwner, block: (Throwable, IAccountParams) -> Unit) {
        addCallbacksWithOwner(owner, onRequestFailCallbacks, block)
    }

    // Listeners added without an owner are never removed by anything in this class.
    fun whenRequestSuccess(block: (User, IAccountParams) -> Unit) {
        onRequestSuccessCallbacks.add(block)
    }

    fun whenRequestFail(block: (Throwable, IAccountParams) -> Unit) {
        onRequestFailCallbacks.add(block)
    }

    private fun <C : Any> addCallbacksWithOwner(
        owner: LifecycleOwner, callbacks: MutableSet<C>, callback: C
    ) {
        // isAtLeast(INITIALIZED) is false only for DESTROYED, so a callback for an owner that is
        // already destroyed is never registered.
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) return
        // Drops the callback once the owner is destroyed
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    callbacks.remove(callback)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
        callbacks.add(callback)
    }

    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        // Cancelling first means a second call to login or loginThirdParty stops the earlier
        // request.
        job?.cancel()
        job = lifecycleScope.launch(block = block)
    }

    fun loginThirdParty(
        loginType: LoginType,
        action: Int = 0,
        params: Bundle? = null
    ) {
        launch {
            doThirdPartyLogin(loginType, action, params)
        }
    }

    // The login runs in the background, and the result arrives through the callbacks. showLoading
    // wraps the request in the activity's loading UI. silentPolicy decides whether environment
    // errors are retried and whether they skip LoginErrorHelper.
    fun login(
        params: IAccountParams,
        showLoading: Boolean = true,
        silentPolicy: SilentLoginPolicy = SilentLoginPolicy.NONE
    ) {
        launch {
            doLogin(params, showLoading, silentPolicy)
        }
    }

    // This is a suspend function that runs in the caller's coroutine rather than through launch.
    // It therefore neither cancels nor replaces job.
    suspend fun loginWithAutoLoginUser(
        autoLoginUser: AutoLoginUser,
        rememberAccount: Boolean = true,
        qrCodeLogin: Boolean = false,
        showLoading: Boolean = true,
        silentPolicy: SilentLoginPolicy = SilentLoginPolicy.NONE
    ) {
        doAutoLogin(
            createAutoLoginParams(autoLoginUser, rememberAccount, qrCodeLogin),
            autoLoginUser,
            showLoading,
            silentPolicy
        )
    }

    // Picks abroad or domestic params from SDKConfig.isForeign. It rebuilds the User from the
    // saved uid, token and login type, and it always sets loginDegrade to false.
    private fun createAutoLoginParams(
        user: AutoLoginUser,
        rememberAccount: Boolean,
        qrCodeLogin: Boolean
    ) = when (SDKConfig.isForeign()) {
        true -> AbroadAutoLoginParams()
        false -> DomesticAutoLoginParams()
    }.apply {
        this.user = User(user.appUid, user.appToken, user.loginType)
        loginDegrade = false
        this.rememberAccount = rememberAccount
        this.qrCodeLogin = qrCodeLogin
    }

    private suspend fun doAutoLogin(
        params: AutoLoginParams,
        autoLoginUser: AutoLoginUser,
        showLoading: Boolean,
        silentPolicy: SilentLoginPolicy
    ) {
        try {
            val user = if (showLoading) {
                activity.runLoading {
                    retryOnceOnEnvironmentError(silentPolicy, params) {
                        accountService.login(activity, params)
                    }
                }
            } else {
                retryOnceOnEnvironmentError(silentPolicy, params) {
                    accountService.login(activity, params)
                }
            }
            // This call sits inside the try, so an exception thrown by onLoginSuccess is also
            // caught below and handled as a login failure.
            onLoginSuccess(user, params)
            emitRequestSuccess(user, params)
        } catch (e: Throwable) {
            // A cancelled caller ends here quietly: nobody waits for this login any more.
            coroutineContext.ensureActive()
            LLog.w(TAG, "auto login fail, appUid=${autoLoginUser.appUid}", e)
            // The saved user is forwarded so that onLoginFail can see which account failed. No
            // reLogin action is passed on this path.
            handleLoginFail(e, params, autoLoginUser, silentPolicy, null)
        }
    }

    private suspend fun doThirdPartyLogin(
        loginType: LoginType,
        action: Int = 0,
        params: Bundle? = null
    ) {
        // Authorization runs under the loading UI.
        val authParams = try {
            activity.runLoading {
                accountService.requestThirdPartyAuth(
                    activity, loginType, action, params
                )
            }
        } catch (e: Exception) {
            // A job cancelled by a newer request or a closed screen ends quietly.
            coroutineContext.ensureActive()
            // An authorization failure shows its own error UI and reports through onAuthFail. It
            // returns before any login is attempted, so the request-fail listeners are not
            // notified.
            ThirdPartyAuthErrorHelper.showAuthFail(activity, e, loginType)
            onAuthFail(e, loginType)
            return
        }
        val loginParams = when (SDKConfig.isForeign()) {
            true -> ThirdAbroadParams(loginType, authParams)
            false -> DomesticThirdPartyParams(loginType, authParams)
        }
        // Third-party logins always show loading and use policy NONE, so their errors always reach
        // LoginErrorHelper.
        doLogin(loginParams, true)
    }

    private suspend fun doLogin(
        params: IAccountParams,
        showLoading: Boolean,
        silentPolicy: SilentLoginPolicy = SilentLoginPolicy.NONE
    ) {
        // Only the request is wrapped. Exceptions from onLoginSuccess below are not turned into
        // login failures.
        val user = try {
            if (showLoading) {
                activity.runLoading {
                    retryOnceOnEnvironmentError(silentPolicy, params) {
                        accountService.login(activity, params)
                    }
                }
            } else {
                retryOnceOnEnvironmentError(silentPolicy, params) {
                    accountService.login(activity, params)
                }
            }
        } catch (e: Throwable) {
            // A job cancelled by a newer request or a closed screen ends quietly.
            coroutineContext.ensureActive()
            LLog.w(TAG, "login fail, loginType=${params.type} ", e)
            // Only this path hands the constructor's reLogin to the error helper.
            handleLoginFail(e, params, null, silentPolicy, reLogin)
            return
        }
        onLoginSuccess(user, params)
        emitRequestSuccess(user, params)
    }

    private fun handleLoginFail(
        e: Throwable,
        params: IAccountParams,
        autoLoginUser: AutoLoginUser?,
        silentPolicy: SilentLoginPolicy,
        onReLogin: (() -> Unit)?
    ) {
        // For example, with policy RETRY_ON_ENVIRONMENT_ERROR and an ENVIRONMENT_UNAVAILABLE
        // error, no error UI is shown and onLoginFail is called directly.
        if (bypassErrorHelper(e, silentPolicy)) {
            onLoginFail(e, params, autoLoginUser)
        } else {
            // The helper picks one outcome callback. If it recovers through onSuccess, only
            // onLoginSuccess runs: the success listeners are not notified, while the fail
            // listeners still are.
            LoginErrorHelper.handleLoginError(
                activity = activity,
                e = e,
                loginParams = params,
                onSuccess = { onLoginSuccess(it, params) },
                onFail = { onLoginFail(it, params, autoLoginUser) },
                onCancel = { onLoginCancel(it, params) },
                onSwitchAccount = { onSwitchAccount(it, params) },
                onLoginBind = { onLoginBind?.invoke(it, params) },
                onReLogin = onReLogin
            )
        }
        // Runs on both branches, after the UI or callback handling has been started.
        emitRequestFail(e, params)
    }

    private fun bypassErrorHelper(
        e: Throwable,
        silentPolicy: SilentLoginPolicy
    ): Boolean {
        // Both conditions must hold. Policy NONE always routes errors through the helper, and so
        // does any error category other than ENVIRONMENT_UNAVAILABLE.
        return silentPolicy != SilentLoginPolicy.NONE &&
            LoginFailureCategory.of(e) == LoginFailureCategory.ENVIRONMENT_UNAVAILABLE
    }

    private suspend fun <T> retryOnceOnEnvironmentError(
        silentPolicy: SilentLoginPolicy,
        params: IAccountParams,
        block: suspend () -> T
    ): T {
        return try {
            block()
        } catch (e: Throwable) {
            // Trace with policy RETRY_ON_ENVIRONMENT_ERROR: the first call throws
            // ENVIRONMENT_UNAVAILABLE, the error is logged, and the block runs a second time. If
            // that second call fails, its exception propagates without another retry. Any other
            // policy or error category rethrows at once.
            if (silentPolicy != SilentLoginPolicy.RETRY_ON_ENVIRONMENT_ERROR ||
                LoginFailureCategory.of(e) != LoginFailureCategory.ENVIRONMENT_UNAVAILABLE
            ) {
                throw e
            }
            LLog.w(
                TAG,
                "login environment unavailable, retry once, loginType=${params.type}",
                e
            )
            block()
        }
    }

    private fun emitRequestSuccess(user: User, params: IAccountParams) {
        // Each listener is called in its own try, so one that throws neither stops the others nor
        // reaches the login flow.
        onRequestSuccessCallbacks.forEach {
            try {
                it.invoke(user, params)
            } catch (t: Throwable) {
                logCallbackError("request success callback error", t)
            }
        }
    }

    private fun emitRequestFail(error: Throwable, params: IAccountParams) {
        onRequestFailCallbacks.forEach {
            try {
                it.invoke(error, params)
            } catch (t: Throwable) {
                logCallbackError("request fail callback error", t)
            }
        }
    }

    // Swallows failures from logging itself, so the emit loops can never throw.
    private fun logCallbackError(message: String, error: Throwable) {
        try {
            LLog.w(TAG, message, error)
        } catch (_: Throwable) {
        }
    }
}
