/*
 * Runs one silent login for a host Activity and reports the outcome through a StateFlow. The flow
 * moves from Idle to Loading and then to Success, Cancelled or ShowSwitchAccount. start first
 * tries auto login with the last saved user. Depending on how that fails, it falls back to
 * PGS/quick login or goes straight to the account switch screen. Every terminal path calls
 * markResult and then cleanup, which cancel the tracked coroutines. With autoHandleResult, a
 * collector turns terminal states into notifications or navigation. Work runs in the Activity's
 * lifecycleScope when it is a LifecycleOwner, otherwise in a private Main scope that is cancelled
 * once a result is handled.
 */
package com.galnotra.sdk.account.ui.login

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.ui.AccountNavigator
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.lifecycle.SDKUIState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 独立静默登录子流程
 *
 * 职责：
 * - 管理静默登录完整生命周期
 * - 自动尝试自动登录和PGS/QuickLogin
 * - 失败时自动回退到账户选择界面
 * - 通过 SilentLoginState 通知结果
 *
 */
internal class SilentLoginBLoC(
    private val hostActivity: Activity,
) {
    companion object {
        private const val TAG = "SilentLoginBLoC"
    }

    /**
     * Starts as Idle. Because StateFlow keeps only its latest value, a collector that attaches
     * late sees just the current state.
     */
    private val _state = MutableStateFlow<SilentLoginState>(SilentLoginState.Idle)
    /**
     * Auto-login coroutine; cleanup cancels it and clears it.
     */
    private var job: Job? = null

    /**
     * Only cancelLogin reads this flag, so a cancellation that arrives after any result is
     * ignored.
     */
    private var resultReceived = false
    /**
     * Set only when the host is not a LifecycleOwner.
     */
    private var monitorJob: Job? = null
    /**
     * appUid of the user whose PGS/quick fallback failed with ENVIRONMENT_UNAVAILABLE. 0 means
     * none was recorded. It becomes ShowSwitchAccount.failedAppUid.
     */
    private var environmentFailedAppUid: Long = 0L
    private var isStarted = false

    /**
     * 内部协程作用域：
     * - 如果 hostActivity 是 LifecycleOwner，使用其 lifecycleScope
     * - 否则创建一个随 SilentLoginBLoC 生命周期管理的 Scope
     */
    private val lifecycleScope: CoroutineScope =
        (hostActivity as? androidx.lifecycle.LifecycleOwner)?.lifecycleScope
            ?: CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * 开始静默登录
     * @param autoHandleResult 是否自动处理登录结果（通知登录成功或直接进入账户选项），默认 true
     */
    fun start(autoHandleResult: Boolean = true): StateFlow<SilentLoginState> {
        // There is no reset, so each instance runs its login and result handler once; later calls
        // only get the same flow back.
        if (isStarted) {
            LLog.w(TAG, "start: already started, returning existing state flow")
            return _state.asStateFlow()
        }
        isStarted = true

        LLog.d(TAG, "start: autoHandleResult=$autoHandleResult")
        // Loading is set before any work starts, because trySilentLogin can reach a terminal state
        // synchronously, and setting Loading afterwards would overwrite that result.
        _state.value = SilentLoginState.Loading

        // 监听 Activity 生命周期
        startActivityMonitor()

        // 尝试静默登录
        trySilentLogin()

        // 若自动处理，设置结果监听
        if (autoHandleResult) {
            // Launched after trySilentLogin. The StateFlow replays its current value, so a result
            // set synchronously during trySilentLogin still reaches this collector.
            setupAutoResultHandler()
        }

        return _state.asStateFlow()
    }

    /**
     * 取消登录
     */
    fun cancel() {
        cancelLogin("manual")
    }

    /**
     * 设置自动结果处理
     */
    private fun setupAutoResultHandler() {
        // In an Activity scope this collector keeps running after the result and only stops when
        // the scope is cancelled.
        lifecycleScope.launch {
            _state.collect { state ->
                when (state) {
                    is SilentLoginState.Success -> {
                        AccountNotification.notifyLoginSuccess(
                            AccountNotification.LoginScene.LOGIN, state.user, state.type
                        )
                    }

                    is SilentLoginState.Cancelled -> {
                        // Cancellation is reported as a TYPE_AUTO_LOGIN login failure with the
                        // fixed code shown.
                        AccountNotification.notifyLoginFail(
                            AccountNotification.LoginScene.LOGIN,
                            LoginType.TYPE_AUTO_LOGIN,
                            -6
                        )
                    }

                    is SilentLoginState.ShowSwitchAccount -> {
                        // failedAppUid is the environmentFailedAppUid captured when the state was
                        // built, or 0 when none was recorded.
                        AccountNavigator.showSwitchAccount(
                            hostActivity,
                            AccountNavigator.SwitchAccountOptions(
                                false,
                                AutoLoginUtil.loginAccountListEnabled(),
                                false,
                                true,
                                true,
                                state.failedAppUid,
                                true
                            )
                        )
                    }

                    else -> {}
                }

                // 只有在处理完自动结果后，如果是 Manual Scope (非 Activity Scope)，才关闭它
                // 如果是 Activity Scope，Activity 结束时会自动取消即使不 close
                if (state is SilentLoginState.Success || state is SilentLoginState.Cancelled || state is SilentLoginState.ShowSwitchAccount) {
                    // Cancelling the private scope also ends this collector and any login
                    // coroutine still running in it.
                    if (hostActivity !is androidx.lifecycle.LifecycleOwner) {
                        LLog.d(TAG, "Auto result handled, closing manual scope")
                        // 注意：如果是 Manual Scope，任务结束后关闭作用域，防止泄漏
                        lifecycleScope.cancel()
                    }
                }
            }
        }
    }

    /**
     * 监听 Activity 生命周期
     */
    private fun startActivityMonitor() {
        // In this case, Activity destruction cancels the scope's coroutines but never calls
        // cancelLogin, so no Cancelled state is emitted.
        if (hostActivity is androidx.lifecycle.LifecycleOwner) {
            LLog.d(TAG, "hostActivity is LifecycleOwner, rely on internalScope auto-cancellation")
            return
        }
        LLog.d(TAG, "hostActivity is NOT LifecycleOwner, using SDKUIState.observeActivityLifecycle")
        // cleanup cancels this job, so the destroy watch stops as soon as any result is set.
        monitorJob = lifecycleScope.launch {
            SDKUIState.getInstance().observeActivityLifecycle(hostActivity).collect { lifecycleState ->
                // 宿主 Activity 销毁时取消登录
                if (lifecycleState == Lifecycle.State.DESTROYED) {
                    cancelLogin("activity_destroyed")
                }
            }
        }
    }

    /**
     * 尝试静默登录（自动登录）
     */
    private fun trySilentLogin() {
        LLog.d(TAG, "trySilentLogin")
        // May be null. In that case auto login is skipped and the fallback receives null.
        val lastUser = AutoLoginUtil.getLastAutoLoginUser()

        if (lastUser != null && AutoLoginUtil.autoLoginEnabled()) {
            LLog.i(TAG, "try auto login with user: ${lastUser.appUid}")
            job = lifecycleScope.launch {
                LLog.d(TAG, "start auto login for user: ${lastUser.appUid}")
                // Current time in seconds, passed to loginSync.
                val currentTimeSeconds = System.currentTimeMillis() / 1000
                // Computed before the login attempt and consulted only in the failure branch
                // below.
                val shouldRemoveOnFailure = AutoLoginUtil.shouldRemoveAutoLoginUser(lastUser)

                AutoLoginBLoC.loginSync(
                    activity = hostActivity,
                    userCache = lastUser,
                    shouldRemoveOnFailure = false,
                    currentTimeSeconds = currentTimeSeconds,
                ).onSuccess { result ->
                    LLog.i(
                        TAG,
                        "auto login succeed: ${result.first.appUid}, type=${result.first.loginType}"
                    )
                    // result.first is the logged-in User, and its own loginType is reported.
                    onLoginSuccess(result.first, result.first.loginType)
                }.onFailure { error ->
                    LLog.e(TAG, "auto login failed: error=${error.message}, user=${lastUser.appUid}", error)
                    val failureCategory = LoginFailureCategory.of(error)
                    // AUTH_REJECTED keeps the saved user untouched. Every other category asks
                    // AutoLoginBLoC whether the user should be removed.
                    if (failureCategory != LoginFailureCategory.AUTH_REJECTED) {
                        if (AutoLoginBLoC.shouldRemoveAutoLoginUser(lastUser, shouldRemoveOnFailure)) {
                            AutoLoginBLoC.removeAutoLoginUser(lastUser)
                        } else {
                            LLog.d(TAG, "not remove user")
                        }
                    }
                    // 登录错误时进入对应状态处理，避免使用了过期的credential再次登录等
                    val shouldUsePgsFallback =
                        failureCategory == LoginFailureCategory.TOKEN_INVALID ||
                            failureCategory == LoginFailureCategory.ENVIRONMENT_UNAVAILABLE
                    // TOKEN_INVALID leads to the fallback with policy RETRY_ON_ENVIRONMENT_ERROR.
                    // ENVIRONMENT_UNAVAILABLE leads to the fallback with ENVIRONMENT_FALLBACK. Any
                    // other category, including AUTH_REJECTED, goes straight to the switch account
                    // screen.
                    if (shouldUsePgsFallback) {
                        tryPGSOrQuickLogin(
                            user = lastUser,
                            isTokenInvalid = failureCategory == LoginFailureCategory.TOKEN_INVALID,
                            afterEnvironmentError = failureCategory == LoginFailureCategory.ENVIRONMENT_UNAVAILABLE,
                        )
                    } else {
                        showSwitchAccountUI()
                    }
                }
            }
            // Returning here keeps the fallback below from running while auto login is still
            // pending.
            return
        }

        LLog.i(TAG, "skip auto login because user is null or auto login is disabled")
        // Reached when there is no saved user or auto login is disabled. The default arguments
        // select RETRY_ON_ENVIRONMENT_ERROR.
        tryPGSOrQuickLogin(lastUser)
    }

    /**
     * 尝试 PGS 或 QuickLogin
     *
     * @param isTokenInvalid 如果为 true，登录失败时不记录环境失败的用户
     * @param afterEnvironmentError 如果为 true，使用环境错误后的回退策略
     */
    private fun tryPGSOrQuickLogin(
        user: AutoLoginUser?,
        isTokenInvalid: Boolean = false,
        afterEnvironmentError: Boolean = false,
    ) {
        LLog.d(
            TAG,
            "tryPGSOrQuickLogin: user=$user, isTokenInvalid=$isTokenInvalid, afterEnvironmentError=$afterEnvironmentError"
        )
        // Maps the Login callbacks onto terminal states. Success reports params.type. Fail records
        // the environment user and then shows switch account. Cancel becomes Cancelled. Back shows
        // switch account. Bind only logs.
        val loginAttempt = Login(
            activity = hostActivity,
            lifecycleScope = lifecycleScope,
            onLoginSuccess = { result, params ->
                onLoginSuccess(result, params.type)
            },
            onLoginFail = { error, params, _ ->
                LLog.e(TAG, "pgs or quick login failed: type = ${params.type}", error)
                recordEnvironmentFailedUser(user, error, isTokenInvalid)
                showSwitchAccountUI()
            },
            onLoginCancel = { _, _ ->
                cancelLogin("pgs_or_quick_cancelled")
            },
            onSwitchAccount = { _, _ -> showSwitchAccountUI() },
            onLoginBind = { _, _ ->
                LLog.d(TAG, "pgs or quick callback onLoginBind")
            },
        )
        val policy = if (afterEnvironmentError) {
            SilentLoginPolicy.ENVIRONMENT_FALLBACK
        } else {
            SilentLoginPolicy.RETRY_ON_ENVIRONMENT_ERROR
        }
        // Returns false when neither login could start. The switch account state is then set
        // synchronously, inside this call.
        val started = PgsOrQuickLogin.tryPgsOrQuickLogin(
            login = loginAttempt,
            user = user,
            showLoading = false,
            silentPolicy = policy,
        )
        if (!started) {
            LLog.w(TAG, "pgs or quick login unavailable, loginType=${user?.loginType}")
            showSwitchAccountUI()
        }
    }

    private fun recordEnvironmentFailedUser(
        user: AutoLoginUser?,
        error: Throwable,
        isTokenInvalid: Boolean,
    ) {
        // Keeps only the first recorded user. It also skips the record when there is no user or
        // when the token was invalid.
        if (user == null || isTokenInvalid || environmentFailedAppUid != 0L) {
            return
        }
        if (LoginFailureCategory.of(error) == LoginFailureCategory.ENVIRONMENT_UNAVAILABLE) {
            environmentFailedAppUid = user.appUid
        }
    }

    /**
     * 取消登录
     */
    private fun cancelLogin(reason: String = "unknown") {
        // A result already set wins over a cancellation. For example, an Activity destroyed after
        // Success leaves Success in place.
        if (resultReceived) return
        LLog.d(TAG, "cancelLogin: reason=$reason")
        markResult()
        _state.value = SilentLoginState.Cancelled
        cleanup()
    }

    /**
     * 登录成功
     */
    private fun onLoginSuccess(user: User, type: LoginType) {
        // Does not check resultReceived, so it replaces whatever state was set before.
        markResult()
        _state.value = SilentLoginState.Success(user, type)
        cleanup()
    }

    /**
     * 显示账户选项UI
     */
    private fun showSwitchAccountUI() {
        LLog.d(TAG, "showSwitchAccountUI")
        markResult()
        _state.value = SilentLoginState.ShowSwitchAccount(failedAppUid = environmentFailedAppUid)
        cleanup()
    }

    private fun markResult() {
        resultReceived = true
    }

    private fun cleanup() {
        // Cancels only the tracked coroutines; the scope and the result collector stay active.
        job?.cancel()
        job = null
        monitorJob?.cancel()
        monitorJob = null
    }
}
