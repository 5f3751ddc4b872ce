/*
 * Lists four actions for a missed key as plain constants, without behaviour.
 */
package com.galnotra.sdk.common.util

enum class KeyMissAction {
    GENERATE,
    DEGRADE,
    COUNT_MISS,
    REBUILD
}
