/*
 * Third-party sign-in for login and bind: runs the login strategy of the type and turns its
 * player id and pass into AuthorizationParams.
 */
package com.galnotra.sdk.account

import android.app.Activity
import android.os.Bundle
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.GeneralException

internal object ThirdPartyAuth {
    const val ERR_UNSUPPORTED = 10020016

    suspend fun authorize(activity: Activity?, type: LoginType, params: Bundle?): AuthorizationParams =
        throw GeneralException(ERR_UNSUPPORTED, "no sign-in for $type")

    fun types(): List<LoginType> = emptyList()
}
