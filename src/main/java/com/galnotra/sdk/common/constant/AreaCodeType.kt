/*
 * Three area kinds with no data or methods attached.
 */
package com.galnotra.sdk.common.constant

enum class AreaCodeType {
    TYPE_ABROAD,
    TYPE_DOMESTIC,
    TYPE_VIETNAM
}
