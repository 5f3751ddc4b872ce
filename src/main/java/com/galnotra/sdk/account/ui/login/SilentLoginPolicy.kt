/*
 * Tells PGS/quick login how to treat environment errors during silent login.
 */
package com.galnotra.sdk.account.ui.login

internal enum class SilentLoginPolicy {
    NONE,
    RETRY_ON_ENVIRONMENT_ERROR,
    ENVIRONMENT_FALLBACK
}
