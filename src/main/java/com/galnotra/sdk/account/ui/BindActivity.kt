/*
 * The bind screens. BindActivity shows BindFragment (bind an email by code or a third-party
 * sign-in, or switch account); BindPhoneActivity binds a phone number by code. Both complete the
 * callback of the launching intent when they close.
 */
package com.galnotra.sdk.account.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.ui.bind.Bind
import com.galnotra.sdk.account.ui.bind.BindFragment
import com.galnotra.sdk.account.ui.login.configureLoginTitleBar
import com.galnotra.sdk.base.ui.AlertController
import com.galnotra.sdk.base.ui.ModalActivity
import com.galnotra.sdk.base.ui.ResponsiveRefreshable
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.base.ui.view.getValue
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.getUnitCallback

/**
 * The class is open so BindPhoneActivity can replace the content through onCreateContent. The
 * subclass keeps the title bar, the Bind helper and its completion on destroy.
 */
open class BindActivity : ModalActivity() {
    lateinit var titleBar: AlertController
    internal lateinit var bind: Bind

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleBar = AlertController(this)
        // Closing finishes the activity, which completes the callback in onDestroy.
        titleBar.configureLoginTitleBar(showBack = false, showClose = true, onBack = {}, onClose = ::finish)
        // bind is created before onCreateContent because subclass content uses it. The flag and
        // the callback come from the launching intent.
        bind = Bind(this, intent.getBooleanExtra("callBySDK", false), intent.getUnitCallback())
        onCreateContent(savedInstanceState)
    }

    protected open fun onCreateContent(savedInstanceState: Bundle?) {
        titleBar.setView(FrameLayout(this).apply { id = R.id.bindFragmentContainer })
        // After a recreation the fragment manager restores BindFragment itself, so replacing it
        // again would make a second instance. commitNow attaches the fragment before onCreate
        // returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.bindFragmentContainer, BindFragment()).commitNow()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only fragments implementing ResponsiveRefreshable are told of the new configuration.
        supportFragmentManager.fragments.filterIsInstance<ResponsiveRefreshable>().forEach { it.onResponsiveConfigChanged(newConfig) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completion is skipped when the activity is only recreated for a configuration change.
        // The callback is therefore completed once, when the screen really closes.
        if (!isChangingConfigurations) bind.complete()
    }
}

class BindPhoneActivity : BindActivity() {
    override fun onCreateContent(savedInstanceState: Bundle?) {
        titleBar.setTitle(R.string.lilith_sdk_bind_phone)
        val form = layoutInflater.inflate(R.layout.lilith_sdk_code_form, null)
        titleBar.setView(form)
        val phone = form.findViewById<EditText>(R.id.accountEditText)
        // The shared code form is reused with its password field hidden, so only the phone and the
        // code are asked for.
        form.findViewById<View>(R.id.passwordEditText).visibility = View.GONE
        form.findViewById<View>(R.id.sendCodeButton).doOnClick {
            AccountServiceFactory.getInstance().sendCode(phone.getValue(), SendCodeType.PHONE, SendCodeScene.LOGIN) {
                // Only failures are shown, as a toast; a sent code gives no message.
                if (it is CallResult.Error) LoginErrorHelper.toastError(this, it.errCode, it.errMsg)
            }
        }
        form.findViewById<View>(R.id.submitButton).doOnClick {
            // The phone and the code are read when the button is tapped.
            bind.bind(PhoneParams(phone.getValue(), form.findViewById<EditText>(R.id.codeEditText).getValue()))
        }
    }
}
