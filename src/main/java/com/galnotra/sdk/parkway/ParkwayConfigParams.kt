/*
 * Bundles the environment id and SDK environment; current() copies both from SDKConfig at call
 * time, so later config changes are not reflected.
 */
package com.galnotra.sdk.parkway

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHSDKEnvironment

data class ParkwayConfigParams(
    val envId: String,
    val environment: LLHSDKEnvironment,
) {
    companion object {
        fun current(): ParkwayConfigParams =
            ParkwayConfigParams(
                envId = SDKConfig.envId,
                environment = SDKConfig.llhSDKEnvironment,
            )
    }
}
