/*
 * Wraps the next step of the auth interceptor chain and writes an error record when that step
 * throws, naming the request's action and login type.
 */
package com.galnotra.sdk.account.base.auth

import com.galnotra.sdk.account.base.Chain
import com.galnotra.sdk.account.base.Interceptor
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.GeneralException

/**
 * 授权失败时打印日志，不修改请求或结果。
 */
class LoggingAuthInterceptor : Interceptor<AuthRequest, AuthResponse, AuthContext> {

    override suspend fun intercept(
        request: AuthRequest,
        chain: Chain<AuthRequest, AuthResponse, AuthContext>,
    ): AuthResponse {
        return try {
            chain.proceed(request)
        } catch (error: GeneralException) {
            LLog.re(
                TAG,
                "onAuthFail ${request.action} ${request.loginType}: errCode=${error.errCode}, errMsg=${error.errMsg}"
            )
            // Rethrowing the same instance keeps the failure visible to earlier interceptors and
            // to the caller.
            throw error
        } catch (error: Throwable) {
            LLog.re(
                TAG,
                "onAuthFail ${request.action} ${request.loginType}: ${error.javaClass.simpleName}"
            )
            throw error
        }
    }

    companion object {
        private const val TAG = "LoggingAuthInterceptor"
    }
}
