/*
 * Wires email login UI to a Login in two ways: through a verification-code flow, or by email and
 * password on a submit click. Both log a funnel event for the email login type just before calling
 * login.login.
 */
package com.galnotra.sdk.account.ui.login

import android.widget.Button
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.report.LoginUiFunnel
import com.galnotra.sdk.account.ui.view.EmailInput
import com.galnotra.sdk.account.ui.view.PasswordInput
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.base.ui.view.getValue
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene

internal fun LoginByEmailAndCode(login: Login, emailInput: EmailInput, sendCodeButton: Button) {
    // The lambda receives the params built by EmailCodeVerification for the LOGIN scene and passes
    // them unchanged to login.
    EmailCodeVerification(SendCodeScene.LOGIN, emailInput, sendCodeButton) { params ->
        LoginUiFunnel.loginTypeSelect(LoginType.TYPE_EMAIL_LOGIN, "1")
        login.login(params)
    }
}

internal fun LoginByEmailAndPass(
    login: Login,
    emailInput: EmailInput,
    passwordInput: PasswordInput,
    submitButton: Button
) {
    submitButton.doOnClick {
        // The check short-circuits: an invalid email stops before the password is validated, and
        // any failed check ends the click with no funnel event and no login.
        if (!emailInput.validate() || !passwordInput.validate()) return@doOnClick
        LoginUiFunnel.loginTypeSelect(LoginType.TYPE_EMAIL_LOGIN, "4")
        login.login(EmailLoginParams().also {
            it.account = emailInput.editText.getValue()
            it.password = passwordInput.editText.getValue()
        })
    }
}
