/*
 * The account server's authentication request as the interceptor chain sees it: what is done
 * (login, bind), with which login type and parameters, and the server's answer.
 */
package com.galnotra.sdk.account.base.auth

import android.app.Activity
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType
import org.json.JSONObject

class AuthRequest(val action: String, val loginType: LoginType, val params: IAccountParams)

class AuthResponse(val data: JSONObject)

class AuthContext(val activity: Activity?)

/** Turns parameters of one kind into the request's fields. */
interface AuthParamsConverter<P> {
    fun convert(params: P, authContext: AuthContext): Map<String, String>
}
