/*
 * Decides whether a cached pair of parkway and report configs must be fetched again. validate
 * requires both parts, non-blank app, game and package ids, and credentials for every login
 * feature switched on (value 1) in the domestic or foreign build. shouldUpdate adds a seven-day
 * age limit and a domestic oaid certificate requirement, and its environment overload also demands
 * a match with the SDK environment. The region is read from SDKConfig.isForeign() on every call.
 */
package com.galnotra.sdk.parkway

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHSDKEnvironment
import com.galnotra.sdk.common.constant.ParkwayEnvType
import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo

class ParkwayConfigValidator {
    /**
     * Any invalid or missing config forces a refresh, before age or environment are considered.
     */
    fun shouldUpdate(config: ConfigPair<ParkWayInfo, ReportJsonInfo>?): Boolean {
        if (!validate(config)) {
            return true
        }
        if (config == null) {
            return true
        }
        // A timestamp of zero or below never expires; e.g. a config saved at 1,000,000 ms is
        // refreshed once the clock passes 605,800,000 ms.
        if (config.timestamp > 0 && config.timestamp + CONFIG_UPDATE_TTL_MS < System.currentTimeMillis()) {
            return true
        }

        // Domestic builds also refresh when the oaid certificate is null or empty, even if
        // everything else validated.
        if (!SDKConfig.isForeign() && config.parkwayConfig?.oaid?.cert.isNullOrEmpty()) {
            return true
        }
        return false
    }

    fun shouldUpdate(config: ConfigPair<ParkWayInfo, ReportJsonInfo>?, environment: LLHSDKEnvironment): Boolean {
        // Refreshes when the base checks demand it or the cached environment does not match.
        return shouldUpdate(config) || !matchesEnvironment(config, environment)
    }

    fun environmentOf(config: ConfigPair<ParkWayInfo, ReportJsonInfo>?): String? {
        return config?.parkwayConfig?.metaInfo?.environment
    }

    fun matchesEnvironment(config: ConfigPair<ParkWayInfo, ReportJsonInfo>?, environment: LLHSDKEnvironment): Boolean {
        val configEnvironment = environmentOf(config)
        // A missing or blank environment in the cached config never matches, so it always triggers
        // a refresh through shouldUpdate.
        if (configEnvironment.isNullOrBlank()) {
            return false
        }
        return when (environment) {
            // Production needs the exact untrimmed string "prod", while staging accepts any
            // trimmed value that ParkwayEnvType.isProd rejects.
            LLHSDKEnvironment.PRODUCTION -> configEnvironment == "prod"
            LLHSDKEnvironment.STAGING -> !ParkwayEnvType.isProd(configEnvironment.trim())
        }
    }

    fun validate(config: ConfigPair<ParkWayInfo, ReportJsonInfo>?): Boolean {
        val parkwayConfig = config?.parkwayConfig
        val reportConfig = config?.reportConfig
        if (parkwayConfig == null || reportConfig == null) {
            return false
        }
        return checkCommonConfig(parkwayConfig) &&
            if (SDKConfig.isForeign()) {
                checkAbroadConfig(parkwayConfig)
            } else {
                checkDomesticConfig(parkwayConfig)
            }
    }

    private fun checkCommonConfig(parkWayInfo: ParkWayInfo): Boolean {
        if (parkWayInfo.appInfo?.appId.isNullOrBlank() || parkWayInfo.appInfo?.gameId.isNullOrBlank()) {
            return false
        }
        if (parkWayInfo.packInfo?.packName.isNullOrBlank()) {
            return false
        }
        return true
    }

    private fun checkDomesticConfig(parkWayInfo: ParkWayInfo): Boolean {
        val featureSwitch = parkWayInfo.featureSwitch

        // A switch counts as on only when it equals 1; a null featureSwitch compares unequal to 1,
        // so every check passes.
        if (featureSwitch?.loginQq == 1 && parkWayInfo.qq?.consumerKey.isNullOrBlank()) {
            return false
        }
        if (featureSwitch?.loginWechat == 1 && parkWayInfo.wechat?.appId.isNullOrBlank()) {
            return false
        }
        if (featureSwitch?.loginWeibo == 1 && parkWayInfo.weibo?.appKey.isNullOrBlank()) {
            return false
        }
        // pWechat depends on the same wechat appId as WeChat login.
        if (featureSwitch?.pWechat == 1 && parkWayInfo.wechat?.appId.isNullOrBlank()) {
            return false
        }
        return true
    }

    private fun checkAbroadConfig(parkWayInfo: ParkWayInfo): Boolean {
        val featureSwitch = parkWayInfo.featureSwitch

        if (featureSwitch?.loginGoogle == 1 && parkWayInfo.google?.clientId.isNullOrBlank()) {
            return false
        }
        // Both Google switches require the same clientId.
        if (featureSwitch?.loginGooglePalyGamesServices == 1 && parkWayInfo.google?.clientId.isNullOrBlank()) {
            return false
        }
        return true
    }

    companion object {
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        private const val CONFIG_UPDATE_TTL_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
