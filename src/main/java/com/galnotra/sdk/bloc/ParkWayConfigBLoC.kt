/*
 * Loads the parkway remote configuration once during SDK startup, inside a lifecycle transaction
 * that moves the state from Initialized through Configuring to Configured. initParkWayConfig
 * fetches the config through ParkwayConfigManager, starts remote polling, then passes the parkway
 * and report parts to the SDK runtime. Failures are logged and returned in the Result instead of
 * being dropped.
 */
package com.galnotra.sdk.bloc

import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.base.vip.LilithVip
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo
import com.galnotra.sdk.lifecycle.SDKLifecycle
import com.galnotra.sdk.lifecycle.SDKLifecycleNotifier
import com.galnotra.sdk.parkway.GetParkwayConfigException
import com.galnotra.sdk.parkway.ParkwayConfigManager
import com.galnotra.sdk.parkway.ParkwayConfigParams
import com.galnotra.sdk.presetdata.PresetDataManager

class ParkWayConfigBLoC(
    private val sdkLifecycle: SDKLifecycleNotifier,
    private val configuration: LLHConfiguration
) {

    companion object {
        private const val TAG = "ParkWayConfigBLoC"
    }

    /**
     * Captured once when the object is built, so every call to initParkWayConfig reuses these same
     * params.
     */
    val parkwayParams: ParkwayConfigParams = ParkwayConfigParams.current()

    @Throws(GetParkwayConfigException::class)
    suspend fun initParkWayConfig(): Result<Unit> {

        val envId = configuration.envId
        LLog.d(TAG, "initParkWayConfig: $envId")

        // Relies on lifecycle states being ordered, so a repeat call at Configured or any later
        // state returns success without fetching again.
        if (sdkLifecycle.lifecycleState >= SDKLifecycle.State.Configured) return Result.success(Unit)

        return sdkLifecycle.runTransaction {
            // Guards the transaction so configuration cannot start before the SDK has reached
            // Initialized.
            it.checkState(SDKLifecycle.State.Initialized, "SDK not initialized.")
            it.setCurrentStateAsync(SDKLifecycle.State.Configuring, configuration)

            // Two timeouts are passed so the manager can wait a different time depending on
            // whether a cached config exists.
            val loadedConfig =
                ParkwayConfigManager.getConfig(parkwayParams, configuration.timeoutWithCache,
                    configuration.timeoutWithoutCache
                )

// polling
            LLog.d("ParkwayConfigManager", "polling parkway")
            ParkwayConfigManager.scheduleRemoteConfigPolling()
            // Both casts assume the manager returned these concrete types for the parkway and
            // report parts.
            val parkwayConfig = loadedConfig.parkwayConfig as ParkWayInfo
            val reportConfig = loadedConfig.reportConfig as ReportJsonInfo
            val sdk = SDKRuntime.getInstance()
            PresetDataManager.notifyInitFinish()
            LilithVip.init()

// init part
            sdk.initParkWaySwitch(sdk.writableConfigInfo, parkwayConfig)
            // The parkway config feeds both the switch setup and the config info, and the report
            // config is applied after them.
            sdk.initConfigInfo(sdk.configParmsInfo, parkwayConfig)
            sdk.initReportJsonInfo(sdk.configParmsInfo, reportConfig)
            AppUtils.showDebugInfo(sdk.applicationContext)

            // Configured is set only after every step above has run, so the early return cannot
            // skip a half-finished setup.
            it.setCurrentStateAsync(SDKLifecycle.State.Configured, loadedConfig)
        }.onFailure { e ->
            LLog.e(TAG, "initParkWayConfig error", e)
        }
    }
}
