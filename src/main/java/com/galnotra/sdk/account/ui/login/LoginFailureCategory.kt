/*
 * Sorts a login failure into account, environment, invalid-token or rejected-request problems so
 * callers can respond to each differently.
 */
package com.galnotra.sdk.account.ui.login

import com.galnotra.sdk.common.util.ErrorUtils
import com.galnotra.sdk.core.async.GeneralException

/**
 * login failure scene category:
 * 1. ACCOUNT_UNAVAILABLE
 * 2. ENVIRONMENT_UNAVAILABLE
 * 3. TOKEN_INVALID
 * 4. AUTH_REJECTED
 */
enum class LoginFailureCategory {
    ACCOUNT_UNAVAILABLE,
    ENVIRONMENT_UNAVAILABLE,
    TOKEN_INVALID,
    AUTH_REJECTED;

    companion object {
        private val HTTP_SERVER_ERROR = 500..599
        // The gateway refused the request itself (401, 403): the remembered account is not at fault.
        private val HTTP_AUTH_REJECTED = setOf(401, 403)

        @JvmStatic
        fun of(e: Throwable): LoginFailureCategory =
            when {
                // Checks run in order. A GeneralException whose code ErrorUtils flags, or whose
                // code lies in 500..599 (503, for example), is an environment failure; a token code
                // ErrorUtils flags is TOKEN_INVALID, 401/403 AUTH_REJECTED; everything else,
                // including other throwable types, is ACCOUNT_UNAVAILABLE.
                e is GeneralException && ErrorUtils.isEnvironmentUnavailableError(e.errCode) -> ENVIRONMENT_UNAVAILABLE
                e is GeneralException && e.errCode in HTTP_SERVER_ERROR -> ENVIRONMENT_UNAVAILABLE
                e is GeneralException && ErrorUtils.isTokenInvalidError(e.errCode) -> TOKEN_INVALID
                e is GeneralException && e.errCode in HTTP_AUTH_REJECTED -> AUTH_REJECTED
                else -> ACCOUNT_UNAVAILABLE
            }
    }
}
