/*
 * Publisher enum with two constants and no attached data or methods.
 */
package com.galnotra.sdk.common.constant

enum class PublisherType {
    TYPE_LILITH,
    TYPE_FARLIGHT
}
