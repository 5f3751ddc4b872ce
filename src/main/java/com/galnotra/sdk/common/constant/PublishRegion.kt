/*
 * Each region constant carries its lowercase string form in type.
 */
package com.galnotra.sdk.common.constant

/** The values of park_game_publish_region. */
enum class PublishRegion(val type: String) {
    MAINLAND("mainland"),
    TAIWAN("taiwan"),
    VIETNAM("vietnam"),
    OTHER("other")
}
