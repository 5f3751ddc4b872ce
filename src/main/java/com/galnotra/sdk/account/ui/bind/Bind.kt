/*
 * The bind screens' work: binds a credential (email by code, phone by code, a third-party sign-in)
 * to the current account, tells the SDK observers when the SDK asked for the bind (callBySDK), and
 * completes the screen's callback once, when the screen closes: with the bound type, or with the
 * cancel error when nothing was bound.
 */
package com.galnotra.sdk.account.ui.bind

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.ui.LoginErrorHelper
import com.galnotra.sdk.account.ui.ThirdPartyAuthErrorHelper
import com.galnotra.sdk.account.ui.login.EmailCodeVerification
import com.galnotra.sdk.account.ui.view.EmailInput
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.GeneralException
import com.galnotra.sdk.core.async.ResultCallback

class BindResult(val loginType: LoginType)

internal class Bind(
    private val activity: Activity,
    private val callBySDK: Boolean,
    private val callback: ResultCallback<Any?, Unit>?
) {
    private var result: CallResult<BindResult, Unit> = CallResult.Error(ERR_CANCELLED, "bind canceled", Unit)

    fun bind(params: IAccountParams) {
        val service = AccountServiceFactory.getInstance()
        service.bind(activity, params) { r ->
            val user = service.currentUser
            if (callBySDK && user != null) AccountNotification.notifyBindFinish(r.isSuccess(), user, params.type)
            if (r is CallResult.Error) {
                LoginErrorHelper.toastError(activity, r.errCode, r.errMsg)
            } else {
                result = CallResult.Success(BindResult(params.type))
                activity.finish()
            }
        }
    }

    fun bindThirdParty(type: LoginType) {
        AccountServiceFactory.getInstance().authorize(activity, type) { r ->
            when (r) {
                is CallResult.Success -> bind(ThirdAbroadParams(type, r.value))
                is CallResult.Error -> ThirdPartyAuthErrorHelper.showAuthFail(activity, GeneralException(r.errCode, r.errMsg), type)
            }
        }
    }

    /** Called when the screen closes. */
    fun complete() = callback?.onComplete(result)

    companion object {
        const val ERR_CANCELLED = 10020015
    }
}

internal fun BindEmail(bind: Bind, emailInput: EmailInput, submitButton: Button) =
    EmailCodeVerification(SendCodeScene.LOGIN, emailInput, submitButton) { bind.bind(it) }

internal fun BindThirdParty(bind: Bind, loginIcons: ViewGroup) = thirdPartyButtons(loginIcons) { bind.bindThirdParty(it) }

/** One button per third-party sign-in this build offers, labelled with its name. */
internal fun thirdPartyButtons(container: ViewGroup, onClick: (LoginType) -> Unit) {
    for (type in AccountServiceFactory.getInstance().availableLoginTypes) {
        if (type == LoginType.TYPE_QUICK_LOGIN || type == LoginType.TYPE_EMAIL_LOGIN) continue
        container.addView(Button(container.context).apply {
            text = type.name.removePrefix("TYPE_").removeSuffix("_LOGIN").lowercase()
            setOnClickListener { onClick(type) }
        })
    }
}
