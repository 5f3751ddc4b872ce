package com.galnotra.sdk.presetdata

import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager

/** Prepares the data the SDK keeps ready once the parkway config is loaded (ParkWayConfigBLoC). */
object PresetDataManager {
    /** Delivers store purchases that were paid but not delivered before. */
    @JvmStatic
    fun notifyInitFinish() {
        GooglePayManager.getInstance().syncPurchases()
    }
}
