/*
 * The login screen: email and password, email and code, guest (quick) login, third-party
 * sign-ins, and the way to reset a forgotten password. Like the switch screen it reports its result
 * once, when it closes (a success, or the cancel error), as a login or as a switch as its extras
 * say. ChannelLoginActivity logs in through the partner channel that delegates login.
 */
package com.galnotra.sdk.account.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.report.LoginUiFunnel
import com.galnotra.sdk.account.ui.bind.thirdPartyButtons
import com.galnotra.sdk.account.ui.login.Login
import com.galnotra.sdk.account.ui.login.LoginByEmailAndCode
import com.galnotra.sdk.account.ui.login.LoginByEmailAndPass
import com.galnotra.sdk.account.ui.login.configureLoginTitleBar
import com.galnotra.sdk.account.ui.view.EmailInput
import com.galnotra.sdk.account.ui.view.PasswordInput
import com.galnotra.sdk.base.BaseActivity
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.channel.ChannelServiceFactory
import com.galnotra.sdk.base.channel.toLoginType
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.ui.AlertController
import com.galnotra.sdk.base.ui.ModalActivity
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.base.ui.view.getValue
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import kotlinx.coroutines.launch

/**
 * Modal login screen: a single Login runs every request made here, and the outcome is reported
 * only from onDestroy, from notifyResult, so closing by any path reports something unless the
 * checks there stop it.
 */
open class LoginActivity : ModalActivity() {
    private val viewModel by viewModels<LoginViewModel>()
    private val abortWatcher = AccountNotification.newLoginAbortWatcher()
    /**
     * Starts as the cancel error so that a screen closed without a login reports a cancel; only
     * onLoginSuccess replaces it.
     */
    private var notifyResult: CallResult<out User, *> = CallResult.Error(ERR_CANCELLED, "", Unit)

    /**
     * Lazy so it is built only once the activity exists, on first use in onCreate through
     * viewModel.configure; the view model, this screen and ChannelLoginActivity all share this one
     * instance.
     */
    internal val login: Login by lazy {
        // On success the user is kept for onDestroy, and finishAll closes every open SDK screen,
        // this one included, so the report follows from onDestroy; failure, cancel and switch do
        // nothing here and leave the screen open.
        Login(
            activity = this,
            lifecycleScope = lifecycleScope,
            onLoginSuccess = { user, _ ->
                notifyResult = CallResult.Success(user)
                BaseActivity.finishAll()
            },
            onLoginFail = { _, _, _ -> },
            onLoginCancel = { _, _ -> },
            onSwitchAccount = { _, _ -> }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the view model the same Login, so a QR-code result that arrives later logs in
        // through this screen's requests.
        viewModel.configure(login)
        val controller = AlertController(this)
        controller.setTitle(R.string.lilith_sdk_new_login)
        val showBack = intent.getBooleanExtra("showBack", false)
        // Back and close are never both shown: showBack true gives back only, false gives close
        // only; either one just finishes, which reports a cancel unless a login already succeeded.
        controller.configureLoginTitleBar(showBack, !showBack, ::finish, ::finish)
        val content = layoutInflater.inflate(R.layout.lilith_sdk_login, null)
        controller.setView(content)
        // One email field feeds both email logins and the forgotten-password link, so an address
        // typed once serves all three.
        val emailInput = EmailInput(content.findViewById(R.id.emailEditText), content.findViewById(R.id.clearButton))
        val password = PasswordInput(content.findViewById(R.id.passwordEditText))
        // The submit button logs in with email and password; the send-code button sends a code and
        // then asks for it in a dialog.
        LoginByEmailAndPass(login, emailInput, password, content.findViewById(R.id.submitButton))
        LoginByEmailAndCode(login, emailInput, content.findViewById(R.id.sendCodeButton))
        content.findViewById<View>(R.id.forgetPasswordButton).doOnClick {
            // Passes the address as typed, possibly empty, to prefill the reset screen.
            AccountNavigator.showForgetPassword(this, emailInput.editText.getValue())
        }
        content.findViewById<Button>(R.id.quickLoginButton).doOnClick {
            // Records the chosen login type in the funnel before the guest login starts.
            LoginUiFunnel.loginTypeSelect(LoginType.TYPE_QUICK_LOGIN, "1")
            login.login(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN))
        }
        // Adds one button per third-party sign-in; each records its type in the funnel and then
        // starts that sign-in.
        thirdPartyButtons(content.findViewById<ViewGroup>(R.id.loginIcons)) {
            LoginUiFunnel.loginTypeSelect(it, "1")
            login.loginThirdParty(it)
        }
    }

    override fun onResume() {
        super.onResume()
        showSelf("QRCode")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change recreates the screen, so reporting then would end the login
        // early; an aborted login reports nothing either.
        if (isChangingConfigurations || abortWatcher.aborted) return
        // Each flag defaults to true, so every kind of result is reported unless the launching
        // intent turns it off.
        AccountNotification.notifyLoginResult(
            notifySwitchAccount = intent.getBooleanExtra("notifySwitchAccount", true),
            notifySuccess = intent.getBooleanExtra("notifyOnSuccess", true),
            notifyError = intent.getBooleanExtra("notifyOnFail", true),
            loginType = LoginType.TYPE_NONE,
            result = notifyResult
        )
    }

    companion object {
        const val ERR_CANCELLED = 10020015
    }
}

/**
 * Logs in through the channel at once: with the channel account remembered last unless auto login
 * is turned off, else with the channel's own sign-in.
 */
class ChannelLoginActivity : LoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a partner channel that delegates login, this stays an ordinary login screen.
        val type = ChannelServiceFactory.getInstance().loginDelegateChannel?.toLoginType() ?: return
        // When the screen is recreated from saved state, the login started the first time is not
        // started again.
        if (savedInstanceState != null) return
        val last = AutoLoginUtil.getLastAutoLoginUser()
        // The remembered account is used only if auto login is not disabled and its login type
        // matches the channel's; for example, a last account remembered by email leads to the
        // channel's own sign-in.
        if (!intent.getBooleanExtra("disableAutoLogin", false) && last?.loginType == type) {
            // The auto login suspends, so it runs in the activity's lifecycle scope and stops if
            // the screen is destroyed.
            lifecycleScope.launch { login.loginWithAutoLoginUser(last) }
        } else {
            login.loginThirdParty(type)
        }
    }
}
