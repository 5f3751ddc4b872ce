package com.galnotra.sdk.common.util

/**
 * Classifies error codes by exact comparison against fixed values. Any other code matches neither
 * group.
 */
object ErrorUtils {
    private const val ERROR_CONFIG_ENVIRONMENT_INIT_UNSET = -2
    private const val ERROR_TOKEN_ILLEGAL = 11025
    private const val ERROR_TOKEN_INVALID = 11404
    fun isEnvironmentUnavailableError(code: Int) = code == ERROR_CONFIG_ENVIRONMENT_INIT_UNSET || code == 30990001
    fun isTokenInvalidError(code: Int) = code == ERROR_TOKEN_INVALID || code == ERROR_TOKEN_ILLEGAL
}
