/*
 * Third-party sign-in for login and bind: runs the login strategy of the type (base area's
 * LoginStrategyFactory) and turns the player id and pass it answers into AuthorizationParams. Types
 * without a strategy (Google sign-in is not part of this build) fail with ERR_UNSUPPORTED.
 */
package com.galnotra.sdk.account

import android.app.Activity
import android.os.Bundle
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.base.strategy.login.LoginStrategyFactory
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal object ThirdPartyAuth {
    const val ERR_UNSUPPORTED = 10020016

    suspend fun authorize(activity: Activity?, type: LoginType, params: Bundle?): AuthorizationParams {
        val loginParams = params?.keySet()?.associateWith { params.get(it).toString() }.orEmpty()
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val strategy = LoginStrategyFactory.create(activity, type) { success, errCode, _, info, _ ->
                    if (!cont.isActive) return@create
                    if (success) {
                        cont.resume(AuthorizationParams(info["player_id"].orEmpty(), info["pass"].orEmpty(), type.loginType))
                    } else {
                        cont.resumeWithException(GeneralException(errCode, "$type sign-in failed"))
                    }
                }
                strategy?.preLogin(loginParams) ?: cont.resumeWithException(GeneralException(ERR_UNSUPPORTED, "no sign-in for $type"))
            }
        }
    }

    fun types(): List<LoginType> = LoginStrategyFactory.types()
}
