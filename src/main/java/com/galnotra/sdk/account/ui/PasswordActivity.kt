/*
 * Password screens of an email account: set a password (isForgetPassword false) or reset a
 * forgotten one, both proven by a code sent to the email. ForgetPasswordActivity is the reset.
 */
package com.galnotra.sdk.account.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.Lilith0UIAbroad
import com.galnotra.sdk.account.abroad.bean.PassParams
import com.galnotra.sdk.account.abroad.bean.PassResult
import com.galnotra.sdk.account.ui.login.configureLoginTitleBar
import com.galnotra.sdk.account.ui.view.PasswordInput
import com.galnotra.sdk.base.ui.AlertController
import com.galnotra.sdk.base.ui.ModalActivity
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.base.ui.view.getValue
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback

/**
 * One form serves both modes: email, code and new password. The mode only picks the title and
 * which call submits the form.
 */
open class SetPasswordActivity : ModalActivity() {
    /**
     * Read from the launch intent on each use and false when the extra is absent;
     * ForgetPasswordActivity fixes it to true.
     */
    protected open val isForgetPassword: Boolean get() = intent.getBooleanExtra("isForgetPassword", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = AlertController(this)
        controller.setTitle(if (isForgetPassword) R.string.lilith_sdk_forget_password else R.string.lilith_sdk_set_password)
        // Back shows unless the intent turns it off, and close never shows; both finish the
        // screen.
        controller.configureLoginTitleBar(intent.getBooleanExtra("showBack", true), false, ::finish, ::finish)
        val form = layoutInflater.inflate(R.layout.lilith_sdk_code_form, null)
        controller.setView(form)
        val account = form.findViewById<EditText>(R.id.accountEditText)
        // Prefilled from the "account" extra; a missing extra leaves the field empty.
        account.setText(intent.getStringExtra("account"))
        form.findViewById<View>(R.id.sendCodeButton).doOnClick {
            // The code is sent for the LOGIN scene in both modes. Only a failure is shown; a sent
            // code gives no message.
            AccountServiceFactory.getInstance().sendCode(account.getValue(), SendCodeType.EMAIL, SendCodeScene.LOGIN) {
                if (it is CallResult.Error) LoginErrorHelper.toastError(this, it.errCode, it.errMsg)
            }
        }
        val password = PasswordInput(form.findViewById(R.id.passwordEditText))
        form.findViewById<View>(R.id.submitButton).doOnClick {
            // A password shorter than PasswordInput.MIN_LENGTH stops the submit and shows the
            // reason on the field; the email and the code are not checked here.
            if (!password.validate()) return@doOnClick
            // The code and password are read at submit time, so the values on screen at the tap
            // are the ones sent.
            val params = PassParams(account.getValue(), form.findViewById<EditText>(R.id.codeEditText).getValue(), password.editText.getValue())
            // On an error the screen stays open so the player can correct the form and retry; on
            // success a toast confirms and the screen closes.
            val done = ResultCallback<PassResult, Unit> { result ->
                if (result is CallResult.Error) {
                    LoginErrorHelper.toastError(this, result.errCode, result.errMsg)
                } else {
                    Toast.makeText(this, R.string.lilith_sdk_password_saved, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            if (isForgetPassword) Lilith0UIAbroad.forgetPwd(this, params, done) else Lilith0UIAbroad.setPwd(this, params, done)
        }
    }
}

class ForgetPasswordActivity : SetPasswordActivity() {
    /**
     * Always reset mode, whatever the intent extra says.
     */
    override val isForgetPassword: Boolean get() = true
}
