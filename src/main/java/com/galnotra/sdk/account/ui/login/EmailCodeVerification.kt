/*
 * Verification of an email by a code: the button sends a code to the address typed, then a dialog
 * asks for the code; the address and the code become email parameters (login or bind by code).
 */
package com.galnotra.sdk.account.ui.login

import android.app.AlertDialog
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.account.ui.LoginErrorHelper
import com.galnotra.sdk.account.ui.view.EmailInput
import com.galnotra.sdk.base.ui.view.doOnClick
import com.galnotra.sdk.base.ui.view.getValue
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.CallResult

/**
 * Only wires the button; onVerified runs only after a code was sent and the dialog was confirmed,
 * once per confirmation.
 */
internal fun EmailCodeVerification(
    scene: SendCodeScene,
    emailInput: EmailInput,
    sendCodeButton: Button,
    onVerified: (IAccountParams) -> Unit
) {
    sendCodeButton.doOnClick {
        // An invalid address shows its error on the field and sends no code.
        if (!emailInput.validate()) return@doOnClick
        // The address is taken at the tap and used for the parameters even if the field changes
        // while the dialog is open.
        val email = emailInput.editText.getValue()
        val context = sendCodeButton.context
        AccountServiceFactory.getInstance().sendCode(email, SendCodeType.EMAIL, scene) { result ->
            if (result is CallResult.Error) {
                LoginErrorHelper.toastError(context, result.errCode, result.errMsg)
                // When sending fails the error is shown and no dialog opens.
                return@sendCode
            }
            val code = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER; setHint(R.string.lilith_sdk_verify_code) }
            // Confirm passes the address and whatever was typed, even an empty code; cancel just
            // closes the dialog.
            AlertDialog.Builder(context).setTitle(R.string.lilith_sdk_verify_code).setView(code)
                .setPositiveButton(R.string.lilith_sdk_confirm) { _, _ ->
                    onVerified(EmailLoginParams().also { it.account = email; it.code = code.getValue() })
                }
                .setNegativeButton(R.string.lilith_sdk_cancel, null)
                .show()
        }
    }
}
