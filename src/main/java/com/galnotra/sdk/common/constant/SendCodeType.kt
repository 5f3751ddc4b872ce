/*
 * Two send-code kinds, EMAIL and PHONE, with no attached data.
 */
package com.galnotra.sdk.common.constant

enum class SendCodeType {
    EMAIL,
    PHONE
}
