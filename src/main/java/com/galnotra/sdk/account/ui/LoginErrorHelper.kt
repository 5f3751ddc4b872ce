/*
 * What the login screens do with a failure. A cancel (the player closed a sign-in) ends the
 * request quietly; an invalid token offers to log in again when the screen can; anything else
 * shows the error's text.
 */
package com.galnotra.sdk.account.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.ui.Alert
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.error.CommonErrorHelper
import com.galnotra.sdk.common.error.getErrCode
import com.galnotra.sdk.common.util.ErrorUtils
import com.galnotra.sdk.core.async.GeneralException
import java.util.concurrent.CancellationException

object LoginErrorHelper {
    /** A third-party sign-in the player cancelled. */
    const val ERR_CANCELLED = -20

    /**
     * Ends one failed login through exactly one path: onCancel, the re-login alert, or a toast
     * followed by onFail; the first matching case wins.
     */
    fun handleLoginError(
        activity: Activity,
        e: Throwable,
        loginParams: IAccountParams,
        onSuccess: (User) -> Unit,
        onFail: (Throwable) -> Unit,
        onCancel: (Throwable) -> Unit,
        onSwitchAccount: (Throwable) -> Unit,
        onLoginBind: (GeneralException) -> Unit,
        onReLogin: (() -> Unit)?
    ) {
        // The error code is read from the throwable itself, so a GeneralException's code and a
        // plain exception are handled alike.
        val code = e.getErrCode()
        when {
            // A coroutine cancellation counts as a player cancel, so no message is shown.
            e is CancellationException || code == ERR_CANCELLED -> onCancel(e)
            // Only when onReLogin is given does an invalid token raise the alert; without it the
            // error falls to the toast below. In the alert, the cancel button ends with onFail and
            // the same error.
            ErrorUtils.isTokenInvalidError(code) && onReLogin != null ->
                Alert.Builder(activity)
                    .setMessage(R.string.lilith_sdk_account_token_invalid)
                    .setPositiveButton(R.string.lilith_sdk_login_again) { _, _ -> onReLogin() }
                    .setCancelButton { _, _ -> onFail(e) }
                    .show()
            else -> {
                // Shows the text first, then reports the failure.
                toastError(activity, e)
                onFail(e)
            }
        }
    }

    fun toastError(context: Context, e: Throwable) {
        val text = CommonErrorHelper.getErrorTips(context, e)
        // An empty tip shows no toast, so an error without text fails silently.
        if (text.isNotEmpty()) Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike the overload above, this shows a toast even when the tip text is empty.
     */
    fun toastError(context: Context, code: Int, msg: String?) =
        Toast.makeText(context, CommonErrorHelper.getErrorTips(context, code, msg), Toast.LENGTH_SHORT).show()
}

object ThirdPartyAuthErrorHelper {
    fun showAuthFail(activity: Activity, e: Exception, loginType: LoginType) {
        // A third-party sign-in the player cancelled shows nothing; any other code shows the
        // error's tip.
        if (e.getErrCode() != LoginErrorHelper.ERR_CANCELLED) LoginErrorHelper.toastError(activity, e)
    }
}
