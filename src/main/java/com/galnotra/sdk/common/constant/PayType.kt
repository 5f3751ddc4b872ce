/*
 * Payment type enum with one constant, TYPE_NONE, and no behavior.
 */
package com.galnotra.sdk.common.constant

enum class PayType {
    TYPE_NONE
}
