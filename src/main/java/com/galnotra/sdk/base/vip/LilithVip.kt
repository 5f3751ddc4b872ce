/*
 * The Lilith VIP module. Its page needs the SDK hosts and the player's Lilith pass id; it is
 * ready once the parkway configuration has been loaded (init, called by ParkWayConfigBLoC).
 */
package com.galnotra.sdk.base.vip

object LilithVip {
    @Volatile
    var isReady = false
        private set

    @JvmStatic
    fun init() {
        isReady = true
    }
}
