/*
 * Masks a secret for logs: null or empty gives "null", anything else "***".
 */
package com.galnotra.sdk.account.abroad

internal fun String?.hidden() = if (isNullOrEmpty()) "null" else "***"
