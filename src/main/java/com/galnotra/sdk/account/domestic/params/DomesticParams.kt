/*
 * Parameters of the domestic account flows: auto login, third-party login, phone login by code or
 * by the carrier's phone token, one-key login, and a login that binds a second credential in the
 * same request.
 */
package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

class DomesticAutoLoginParams : AutoLoginParams()

class DomesticThirdPartyParams(loginType: LoginType, val authParams: AuthorizationParams) : IAccountParams(loginType)

class PhoneParams(val phoneNum: String, val verificationCode: String) : IAccountParams(LoginType.TYPE_LILITH_LOGIN)

class PhoneTokenParams(val phone: String, val phoneToken: String) : IAccountParams(LoginType.TYPE_LILITH_LOGIN)

class OneKeyLoginParams(val phone: String, val token: String, val serviceProvider: String) :
    IAccountParams(LoginType.TYPE_LILITH_LOGIN)

class LoginBindAuthParams(val loginAuthParams: IAccountParams?, val bindAuthParams: IAccountParams?) :
    IAccountParams(bindAuthParams?.type ?: loginAuthParams?.type ?: LoginType.TYPE_NONE)
