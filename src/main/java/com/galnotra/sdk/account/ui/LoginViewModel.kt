/*
 * State shared by the login screens: the Login they run requests with, and the QR-code login,
 * whose result (an account confirmed on another device) is logged in here like a remembered
 * account.
 */
package com.galnotra.sdk.account.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.galnotra.sdk.account.ui.login.Login
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private var login: Login? = null

    internal fun configure(login: Login) {
        this.login = login
    }

    fun showQRCodeLogin(activity: Activity): Boolean = AccountNavigator.showQRCodeLogin(activity) { result ->
        val qr = (result as? CallResult.Success)?.value ?: return@showQRCodeLogin
        val login = login ?: return@showQRCodeLogin
        val user = AutoLoginUser(qr.appUid, qr.deviceToken, LoginType.TYPE_AUTO_LOGIN, null, System.currentTimeMillis() / 1000)
        user.isQrCodeLogin = true
        login.lifecycleScope.launch {
            login.loginWithAutoLoginUser(user, rememberAccount = qr.rememberToken, qrCodeLogin = true)
        }
    }
}
