/*
 * Parameters of the abroad account flows: auto login, email login (by password or by code), quick
 * or Play Games login, third-party login, and the password requests of Lilith0UIAbroad.
 */
package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

class AbroadAutoLoginParams : AutoLoginParams()

class EmailLoginParams : IAccountParams(LoginType.TYPE_EMAIL_LOGIN) {
    var account: String = ""
    var password: String? = null
    var code: String? = null
}

class QuickOrPgsLoginParams(loginType: LoginType) : IAccountParams(loginType)

class ThirdAbroadParams(loginType: LoginType, val authParams: AuthorizationParams) : IAccountParams(loginType)

class PassParams(var account: String?, var code: String?, var pwd: String?)

class ChangePassParams(var account: String?, var oldPwd: String?, var newPwd: String?)

/** Whether an email has an account, and whether that account has a password. */
class CheckAccountResult(val exists: Boolean, val hasPassword: Boolean)
