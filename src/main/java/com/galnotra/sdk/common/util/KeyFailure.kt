/*
 * Lists five kinds of key failure as plain constants with no fields.
 */
package com.galnotra.sdk.common.util

enum class KeyFailure {
    NOT_FOUND,
    TRANSIENT,
    CORRUPTED,
    SYSTEM,
    OTHER
}
