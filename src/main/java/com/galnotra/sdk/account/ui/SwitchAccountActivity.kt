/*
 * Runs the switch-account screen. On creation it does one of three things, based on intent extras
 * and channel configuration: it hands off to a delegated channel login, shows a picker of
 * remembered accounts, or forwards to the ordinary login screen. Every exit path records a result
 * in notifyResult before finishing. onDestroy is the single place that reports that result, and it
 * skips reporting on a configuration change, on an SDK abort, or when the result was handed to a
 * child login screen. preSwitchUid and notifyWhenDestroy survive recreation through the saved
 * instance state, so a rebuilt screen can tell whether the switch already finished.
 */
package com.galnotra.sdk.account.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.ui.login.Login
import com.galnotra.sdk.account.ui.login.PgsOrQuickLogin
import com.galnotra.sdk.account.ui.login.configureLoginTitleBar
import com.galnotra.sdk.account.ui.view.AccountPickerView
import com.galnotra.sdk.base.BaseActivity
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.channel.ChannelBehaviorScene
import com.galnotra.sdk.base.channel.ChannelServiceFactory
import com.galnotra.sdk.base.channel.ChannelType
import com.galnotra.sdk.base.channel.behaviorHide
import com.galnotra.sdk.base.channel.toLoginType
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.spi.inject
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.base.ui.AlertController
import com.galnotra.sdk.base.ui.ModalActivity
import com.galnotra.sdk.base.ui.ResponsiveModalController
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.error.getErrCode
import com.galnotra.sdk.common.util.ErrorUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.launch

/**
 * 切换帐号的界面
 */
class SwitchAccountActivity : ModalActivity() {

    companion object {
        const val TAG = "SwitchAccountActivity"
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate; both must stay in
         * sync.
         */
        private const val KEY_NOTIFY_WHEN_DESTROY = "notify_when_destroy"
        private const val KEY_PRE_SWITCH_UID = "pre_switch_uid"
    }

    private val viewModel by viewModels<LoginViewModel>()
    private val accountService by inject<AccountService>()

    /**
     * Read from intent extras in onCreate; passed on unchanged to the login screen and to
     * onDestroy's notification.
     */
    private var notifySwitchAccount = true
    private var notifyOnSuccess = true
    private var notifyOnFail = true
    /**
     * Set false while a login screen opened with showLogin(false) sits above this one; onResume
     * turns it back on, and onDestroy only notifies while it is true.
     */
    private var notifyWhenDestroy = true
    // 为 null 时 onDestroy 不通知结果。
    private var notifyResult: CallResult<out User, *>? = CallResult.Error(LoginActivity.ERR_CANCELLED, "", Unit)
    // SDK 中止登录时跳过结果通知。
    private val abortWatcher = AccountNotification.newLoginAbortWatcher()
    /**
     * Created only when the picker is shown; otherwise it stays null and onConfigurationChanged
     * does nothing with it.
     */
    private var responsive: ResponsiveModalController? = null
    private var showBack = false
    // 设备已登录 uid：onCreate 优先从 savedInstanceState 读，否则从 UserManager 兜底。
    // onSaveInstanceState 会把 preSwitchUid + notifyWhenDestroy 写进 bundle，重建后能恢复上下文。
    private var preSwitchUid = 0L

    /**
     * Shared login flow, configured into the view model and used by the picker and token re-login;
     * channelSwitchAccount builds its own separate instance.
     */
    private val login: Login = Login(
        activity = this,
        lifecycleScope = lifecycleScope,
        onLoginSuccess = { user: User, _ -> onLoginSuccess(user) },
        onLoginFail = { e, _, user -> onLoginFail(e, user) },
        onLoginCancel = { _, _ -> onCancel() },
        onSwitchAccount = { _, _ -> }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showBack = intent.getBooleanExtra("showBack", false)
        notifySwitchAccount = intent.getBooleanExtra("notifySwitchAccount", true)
        notifyOnSuccess = intent.getBooleanExtra("notifyOnSuccess", true)
        notifyOnFail = intent.getBooleanExtra("notifyOnFail", true)
        viewModel.configure(login)
        // The Elvis fallback to UserManager only runs on a fresh start; on recreation a missing
        // key reads as 0 instead.
        preSwitchUid = savedInstanceState?.getLong(KEY_PRE_SWITCH_UID, 0L)
            ?: UserManager.getInstance().currentUser?.appUid ?: 0L
        if (savedInstanceState != null) {
            notifyWhenDestroy = savedInstanceState.getBoolean(KEY_NOTIFY_WHEN_DESTROY, true)
            val currentUser = UserManager.getInstance().getCurrentUser()
            // For example, preSwitchUid=100 with current uid 200 means the switch completed while
            // the screen was gone; current uid 100 or 0 means it did not.
            val switchCompleted = currentUser != null && currentUser.appUid != 0L && currentUser.appUid != preSwitchUid
            if (switchCompleted) {
                // 重建时帐号已切换：onDestroy 时直接通知成功结果。
                // 若本页已把结果交给子登录界面（notifyWhenDestroy=false），则静默结束。
                if (!notifyWhenDestroy && notifySwitchAccount) {
                    LLog.d(TAG, "onCreate: switch completed out-of-band, owned by child login, finish silently")
                    notifyResult = null
                    finish()
                    return
                }
                LLog.d(TAG, "onCreate: switch already completed out-of-band, notify success. uid=${currentUser.appUid}")
                // Reached with notifyWhenDestroy false only when notifySwitchAccount is false; it
                // is reset so onDestroy still reports the success.
                notifyWhenDestroy = true
                notifyResult = CallResult.Success(currentUser)
                finish()
                return
            }
        }
        if (notifySwitchAccount) {
            // 优先尝试应用层传递下来的渠道，直接使用渠道登录
            val channelType = ChannelServiceFactory.getInstance().switchAccountDelegateChannel
            if (channelType != null) {
                channelSwitchAccount(channelType)
            } else {
                showOfficialSwitchAccount()
            }
        } else {
            // When switch notification is off, the active channel may ask to hide local accounts,
            // in which case the picker is skipped.
            val provider = ChannelServiceFactory.getInstance().getActiveChannelServiceProvider()
            // 如果渠道服务中，配置了隐藏『本地已登录』帐号，则使用普通登录界面
            if (provider != null && behaviorHide(provider, ChannelBehaviorScene.LocalAccounts)) {
                showLogin(true)
            } else {
                showOfficialSwitchAccount()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!notifyWhenDestroy) {
            // 回到本页后，在下一个主线程消息里恢复销毁时通知，且需确认：
            // 1. isFinishing：页面未在结束中
            // 2. isDestroyed：防 post 回调在 Activity 销毁后执行
            // 3. isAtLeast(RESUMED)：页面仍处于前台
            window.decorView.post {
                if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    notifyWhenDestroy = true
                }
            }
        }
        // Runs on every resume, undoing the hideSelf("QRCode") done when the picker's close button
        // starts QR login.
        showSelf("QRCode")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 保存 onCreate 捕获的快照与当前 notifyWhenDestroy，重建后 onCreate 才能还原。
        outState.putLong(KEY_PRE_SWITCH_UID, preSwitchUid)
        outState.putBoolean(KEY_NOTIFY_WHEN_DESTROY, notifyWhenDestroy)
    }

    /**
     * 官方切号入口：enablePicker 为 true 且有可选帐号时展示帐号选择，否则进入登录界面。
     */
    private fun showOfficialSwitchAccount() {
        // enablePicker defaults to true, so only an explicit false skips the picker.
        val enablePicker = intent.getBooleanExtra("enablePicker", true)
        if (enablePicker) {
            val reversed = AutoLoginUtil.getReversedAutoLoginUsers()
            val filtered = resolvePickerUsers(
                users = reversed,
                currentUser = UserManager.getInstance().currentUser,
                failedAppUid = intent.getLongExtra("failedAppUid", 0L)
            )
            // A null result means there is too little to pick from, so the code falls through to
            // the login screen.
            if (filtered != null) {
                showAccountPicker(filtered)
                return
            }
        }
        // Closes this screen, so the login screen owns the result from here on.
        showLogin(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        responsive?.onConfigChanged(newConfig)
    }

    private fun showAccountPicker(users: List<AutoLoginUser>) {
        val reLogin = intent.getBooleanExtra("reLogin", false)
        // The title reads as a fresh login when reLogin is set or nobody is logged in, and as a
        // switch otherwise.
        val hasCurrentUser = accountService.currentUser != null

        val view = AccountPickerView(this, users)
        val builder = AlertController(this).also {
            it.setDismissOnClick(false)
            // 重新登录或当前无登录用户时显示登录标题，否则显示切换帐号标题
            it.setTitle(
                if (reLogin || !hasCurrentUser)
                    R.string.lilith_sdk_new_login
                else
                    R.string.lilith_sdk_new_switch_account
            )
        }
        // Back and close are mutually exclusive. Close tries QR login and hides this panel only
        // when showQRCodeLogin returns true.
        builder.configureLoginTitleBar(
            showBack = showBack,
            showClose = !showBack,
            onBack = ::onCancel,
            onClose = {
                if (viewModel.showQRCodeLogin(this)) {
                    hideSelf("QRCode")
                }
            },
        )
        builder.setView(view.view)
        // With no selected user, pressing the button does nothing and the dialog stays open, since
        // dismiss-on-click is off.
        builder.setPositiveButton(R.string.lilith_sdk_new_login) { _, _ ->
            view.getSelectedUser()?.let { doSwitchAccount(it) }
        }
        // Opens the login screen on top while keeping the picker underneath, so the user can come
        // back to it.
        builder.setNegativeButton(R.string.lilith_sdk_sp_uiless_switch_or_link_switch_content) { _, _ ->
            view.dismissPopupWindow()
            showLogin(false)
        }
        // The responsive controller resizes both the dialog frame and the picker list whenever the
        // layout resolves or the configuration changes.
        val modalRoot = findViewById<View>(R.id.modalPanel)
        responsive = ResponsiveModalController(
            context = this,
            root = modalRoot,
            onResolved = { resolver ->
                builder.refreshResponsive(resolver)
                view.refreshResponsive(resolver)
            },
        ).also { it.applyInitialWidth() }
    }

    private fun showLogin(closeSelf: Boolean) {
        AccountNavigator.showLogin(
            activity = this,
            options = AccountNavigator.LoginOptions(
                showBack = showBack || !closeSelf,
                notifySwitchAccount = notifySwitchAccount,
                notifyOnSuccess = notifyOnSuccess,
                // 仅在关闭当前页时由登录界面通知失败。
                notifyOnFail = notifyOnFail && closeSelf,
            )
        )
        // With closeSelf true, clearing notifyResult stops a second report; with false, suspending
        // notifyWhenDestroy does the same until the user returns.
        if (closeSelf) {
            // 结果交由登录界面通知，本页销毁时不再通知。
            notifyResult = null
            finish()
        } else {
            // 本页保留在登录界面之下，回到本页前暂停销毁时通知（见 onResume）。
            notifyWhenDestroy = false
        }
    }

    /**
     * Runs in lifecycleScope, so the attempt is cancelled if the activity is destroyed; outcomes
     * arrive through the shared login's callbacks.
     */
    private fun doSwitchAccount(user: AutoLoginUser) = lifecycleScope.launch {
        login.loginWithAutoLoginUser(user)
    }

    /**
     * Builds a dedicated Login whose callbacks map channel outcomes onto cancel, finish or the
     * ordinary login screen.
     */
    private fun channelSwitchAccount(channelType: ChannelType) {
        val type = channelType.toLoginType()
        Login(
            activity = this,
            lifecycleScope = lifecycleScope,
            onLoginSuccess = { user: User, _ -> onLoginSuccess(user) },
            onLoginFail = { e, params, _ ->
                LLog.re(TAG, "channel login failed: type = ${params.type}", e)
                if (e.getErrCode() == -9) {
                    // Error code -9 is reported as a cancel; any other failure finishes with
                    // notifyResult unchanged, which starts as the cancel error.
                    onCancel()
                } else {
                    // notifyResult is untouched here, so onDestroy reports whatever it already
                    // holds.
                    finish()
                }
            },
            onLoginCancel = { _, _ -> onCancel() },
            onSwitchAccount = { _, _ ->
                LLog.d(TAG, "Channel login callback onSwitchAccount")
                channelSwitchAccount(channelType)
            },
            onLoginBind = { _, _ ->
                LLog.d(TAG, "Channel login callback onLoginBind")
            },
            onAuthFail = { e, loginType ->
                LLog.w(TAG, "channel login auth fail: type = $loginType", e)
                when (e) {
                    is java.util.concurrent.CancellationException -> {
                        // 被取消，按取消处理
                        onCancel()
                    }

                    is GeneralException -> {
                        // Error -20 hands over to the ordinary login screen and closes this one;
                        // any other code just finishes.
                        if (e.errCode == LoginErrorHelper.ERR_CANCELLED) {
                            // 需要显示普通登录界面
                            showLogin(true)
                        } else {
                            // 其他异常，直接finish
                            finish()
                        }
                    }

                    else -> {
                        // 其他异常，直接finish
                        finish()
                    }
                }
            }
        ).loginThirdParty(type, action = 4)
    }

    private fun onLoginSuccess(user: User) {
        // 成功：切换帐号成功
        notifyResult = CallResult.Success(user)
        // The success is stored first, so the report in onDestroy carries the new user whenever
        // this screen is torn down.
        BaseActivity.finishAll()
    }

    private fun onLoginFail(e: Throwable, user: AutoLoginUser? = null) {
        // Non-GeneralException failures are ignored. Errors other than token-invalid show nothing,
        // and the screen stays open.
        val errCode = (e as? GeneralException)?.errCode ?: return
        if (ErrorUtils.isTokenInvalidError(errCode)) {
            Alert.Builder(this)
                .setDismissOnClick(false)
                .setMessage(R.string.lilith_sdk_account_token_invalid)
                .setPositiveButton(R.string.lilith_sdk_login_again) { _, _ -> reLogin(user) }
                .setCancelButton { di, _ -> di.dismiss() }
                .show()
        }
    }

    private fun reLogin(user: AutoLoginUser?) {
        // token 失效重登：优先尝试 PgsOrQuickLogin，未处理时进入登录界面。
        if (!PgsOrQuickLogin.tryPgsOrQuickLogin(login, user, showLoading = true)) {
            // Keeps this screen underneath the login screen, so the user can return to the picker.
            showLogin(false)
        }
    }

    private fun onCancel() {
        // 取消：以取消错误码结束
        notifyResult = CallResult.Error(LoginActivity.ERR_CANCELLED, "", Unit)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 配置变更（如旋转）导致的销毁不通知结果
        if (!isChangingConfigurations) {
            // A local copy lets the null check below smart-cast it.
            val notifyResult = this.notifyResult
            LLog.d(
                TAG,
                "switch activity finish, notifySwitchAccount = $notifySwitchAccount, " +
                    "notifyOnSuccess = $notifyOnSuccess, notifyOnFail = $notifyOnFail, " +
                    "result = $notifyResult",
            )
            // An SDK abort overrides every stored result, including a success.
            if (abortWatcher.aborted) {
                LLog.d(TAG, "skip result notify: login aborted by sdk")
                return
            }
            // Nothing is reported while a child login screen owns the result or after notifyResult
            // was cleared.
            if (notifyWhenDestroy && notifyResult != null) {
                AccountNotification.notifyLoginResult(
                    notifySwitchAccount = notifySwitchAccount,
                    notifySuccess = notifyOnSuccess,
                    notifyError = notifyOnFail,
                    loginType = LoginType.TYPE_NONE,
                    result = notifyResult,
                )
            }
        }
    }

}
