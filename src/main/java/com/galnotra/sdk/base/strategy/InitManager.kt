/*
 * Drives SDK startup and reports its outcome. It loads the parkway config, runs the agreement flow
 * and tells a ParkInitCallback on the main thread whether init succeeded. It also reads region
 * overrides from ParkConfig.json into an LLHConfiguration. initParkWayConfigInfo runs everything
 * in one coroutine and requests the SLS token at most once. Any failure is turned into a string
 * error code and passed to onInitFail. applyParkConfigRegionOverride relies on
 * parseParkConfigRegion and copies only the values that were actually set.
 */
package com.galnotra.sdk.base.strategy

import android.app.Activity
import androidx.core.util.Supplier
import com.galnotra.sdk.InitializeFunnel
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.base.sls.SlsTokenApi
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.bloc.ParkWayConfigBLoC
import com.galnotra.sdk.common.callback.ParkInitCallback
import com.galnotra.sdk.common.constant.AreaCodeType
import com.galnotra.sdk.common.constant.PublishRegion
import com.galnotra.sdk.common.constant.PublisherType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.GeneralException
import com.galnotra.sdk.parkway.GetParkwayConfigException
import com.galnotra.sdk.parkway.ParkwayConfigManager
import com.galnotra.sdk.sls.RefreshType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InitManager {

    private const val TAG = "InitManager"
    
    // ParkConfig.json key
    private const val KEY_PARKWAY_ENV_IDS = "parkway_env_ids"

    /**
     * Parse environment IDs from ParkConfig.json.
     * 
     * Reads the "parkway_env_ids" array from ParkConfig.json.
     * 
     * @return List of environment IDs, or null if not found or parse failed.
     */
    fun parseConfiguredEnvIds(): List<String>? {
        // Returns null without reading anything when no park config exists; otherwise the result
        // is whatever getParkConfigStringList yields for the key.
        if (!SDKConfig.hasParkConfig()) return null
        
        return SDKConfig.getParkConfigStringList(KEY_PARKWAY_ENV_IDS)
    }

    /**
     * The returned Job lets the caller cancel the whole sequence. The activity may be null and is
     * only forwarded to invokeAgreement.
     */
    fun initParkWayConfigInfo(
        activity: Activity?,
        coroutineScope: CoroutineScope,
        parkWayConfigBLoC: ParkWayConfigBLoC,
        agreementBLoC: AgreementBLoC,
        callbackSupplier: Supplier<ParkInitCallback>
    ): Job {
        return coroutineScope.launch {
            val parkwayParams = parkWayConfigBLoC.parkwayParams
            LLog.d(TAG, "initParkWay: $parkwayParams ${System.currentTimeMillis()}")
            
            val needUpdateConfig = ParkwayConfigManager.shouldUpdateConfig(parkwayParams)
            // The funnel records 1 when the config needs updating and 2 when the cached one is
            // used.
            InitializeFunnel.callInitialize(if (needUpdateConfig) 1 else 2)
            
            // Shared by the lambda below so that the token request fires once across the failure
            // path, the agreement callback and the call after the agreement.
            var isGetSlsTokenCalled = false

            // Helper to trigger getSlsToken safely ensuring isActive check
            val safeGetSlsToken = {
                 if (!isGetSlsTokenCalled && isActive) {
                    isGetSlsTokenCalled = true
                    try {
                        SlsTokenApi.getSlsToken(RefreshType.ACTIVE_REFRESH)
                    } catch (t: Throwable) {
                        LLog.e(TAG, "getSlsToken fail", t)
                    }
                }
            }

            val getParkwayResult = parkWayConfigBLoC.initParkWayConfig()
            if (getParkwayResult.isFailure) {
                // The token is still requested when the parkway config fails.
                safeGetSlsToken()
                
                // A GetParkwayConfigException keeps its own code, and a GeneralException's code is
                // converted to a string. Cancellation becomes "-8" and anything else "-1". For
                // example, a cancelled fetch reaches onInitFail as "-8" and is reported as code -8
                // with an empty message.
                val errCode = when (val ex = getParkwayResult.exceptionOrNull()) {
                    is GetParkwayConfigException -> ex.errCode
                    is GeneralException -> ex.errCode.toString()
                    is CancellationException -> "-8"
                    else -> "-1"
                }
                onInitFail(errCode, callbackSupplier)
                // Returning here means the agreement flow never runs after a config failure.
                return@launch
            }

            // The agreement may trigger the token request through this lambda. The call after it
            // covers the case where the lambda never ran, and the flag makes a second call a
            // no-op.
            val agreementResult = agreementBLoC.invokeAgreement(activity) {
                safeGetSlsToken()
            }
            safeGetSlsToken()

            if (agreementResult.isFailure) {
                LLog.e(TAG, "invokeAgreement fail", agreementResult.exceptionOrNull())
                // Uses the same mapping as the config failure, built as an Int and then turned
                // into a string.
                val errCode = when (val ex = agreementResult.exceptionOrNull()) {
                    is GeneralException -> ex.errCode
                    is CancellationException -> -8
                    else -> -1
                }
                onInitFail(errCode.toString(), callbackSupplier)
            }
            
            // isSuccess and isFailure exclude each other, so exactly one of onInitFail or
            // onInitSuccess is called.
            if (agreementResult.isSuccess) {
                onInitSuccess(callbackSupplier)
            }
        }
    }

    /**
     * Launches handleAgreementAgreed in the given scope and returns its Job so the caller can
     * cancel it.
     */
    fun initAfterAgreementAgreed(
        coroutineScope: CoroutineScope,
        agreementBLoC: AgreementBLoC,
        callbackSupplier: Supplier<ParkInitCallback>
    ): Job {
        return coroutineScope.launch {
            handleAgreementAgreed(agreementBLoC, callbackSupplier)
        }
    }


    /**
     * Goes on after the user accepted the agreement in the game's own terms view: the acceptance is
     * recorded, the SLS token requested, and the outcome reported with the same codes as above.
     */
    private suspend fun handleAgreementAgreed(agreementBLoC: AgreementBLoC, callbackSupplier: Supplier<ParkInitCallback>) {
        val result = agreementBLoC.agreementAgreed()
        try {
            SlsTokenApi.getSlsToken(RefreshType.ACTIVE_REFRESH)
        } catch (t: Throwable) {
            LLog.e(TAG, "getSlsToken fail", t)
        }
        if (result.isSuccess) {
            onInitSuccess(callbackSupplier)
        } else {
            val errCode = when (val ex = result.exceptionOrNull()) {
                is GeneralException -> ex.errCode
                is CancellationException -> -8
                else -> -1
            }
            onInitFail(errCode.toString(), callbackSupplier)
        }
    }

    /**
     * Both callbacks run on the main thread. get() is called separately for each, so each call
     * uses whatever callback the supplier currently returns. Success always reports code 0 with an
     * empty message.
     */
    internal suspend fun onInitSuccess(callbackSupplier: Supplier<ParkInitCallback>?): Unit = withContext(Dispatchers.Main) {
        callbackSupplier?.get()?.initSuccess()
        callbackSupplier?.get()?.onInitialized(0, "")
    }

    internal suspend fun onInitFail(errorCode: String, callbackSupplier: Supplier<ParkInitCallback>?): Unit = withContext(Dispatchers.Main) {
        callbackSupplier?.get()?.initFail(errorCode)
        // A numeric code such as "-8" becomes -8, and a non-numeric code becomes -1. The "init
        // error" message is used only for the literal "-1", so a non-numeric code reports -1 with
        // an empty message.
        callbackSupplier?.get()?.onInitialized(errorCode.toIntOrNull() ?: -1, if(errorCode == "-1") "init error" else "")
    }


    /**
     * Apply region override from parkConfig.json to LLHConfiguration.
     * 
     * Only overrides values that are explicitly specified in parkConfig.json,
     * keeping existing values for unspecified fields.
     * 
     * Priority logic:
     * - If "park_game_publish_region" is set: use it for areaCodeType
     * - If "park_server_region" is set: use it for publisherType
     * - Unspecified values remain unchanged
     * 
     * Mapping for "park_game_publish_region" (areaCodeType):
     * - PublishRegion.MAINLAND → AreaCodeType.TYPE_DOMESTIC
     * - PublishRegion.TAIWAN   → AreaCodeType.TYPE_ABROAD
     * - PublishRegion.VIETNAM  → AreaCodeType.TYPE_VIETNAM
     * - PublishRegion.OTHER    → AreaCodeType.TYPE_ABROAD
     * 
     * Mapping for "park_server_region" (publisherType):
     * - "lilith"   → PublisherType.TYPE_LILITH
     * - "farlight" → PublisherType.TYPE_FARLIGHT
     */
    fun applyParkConfigRegionOverride(configuration: LLHConfiguration) {
        // The pair is ordered as publisher type first, then area code type, matching the return in
        // parseParkConfigRegion.
        val (parsedPublisherType, parsedAreaCodeType) = parseParkConfigRegion()

        // A null result means the key was absent or unrecognised, and the existing configuration
        // value is kept.
        if (parsedPublisherType != null) {
            LLog.d(TAG, "using parkConfig.json publisherType: $parsedPublisherType")
            configuration.publisherType = parsedPublisherType
        }
        if (parsedAreaCodeType != null) {
            LLog.d(TAG, "using parkConfig.json areaCodeType: $parsedAreaCodeType")
            configuration.areaCodeType = parsedAreaCodeType
        }
    }

    /**
     * Parse region configuration from ParkConfig.json.
     * 
     * Supports two config keys:
     * - "park_game_publish_region": determines the AreaCodeType
     * - "park_server_region": determines the PublisherType ("lilith" or "farlight")
     * 
     * If the context is missing or ParkConfig.json is absent, both values are null (use SDK default).
     * @return Pair<PublisherType?, AreaCodeType?> - (publisherType, areaCodeType), null means not specified
     */
    private fun parseParkConfigRegion(): Pair<PublisherType?, AreaCodeType?> {
        val context = SDKConfig.getContext()
        // Without a context, both values come back null and the configuration is left untouched.
        if (context == null) {
            LLog.w(TAG, "parseParkConfigRegion: context is null")
            return Pair(null, null)
        }
        
        if (!SDKConfig.hasParkConfig()) {
            LLog.d(TAG, "parseParkConfigRegion: ParkConfig.json not found or empty")
            return Pair(null, null)
        }

        // Parse park_game_publish_region -> areaCodeType
        val gameRegion = SDKConfig.getParkConfigString("park_game_publish_region")
        
        // Parse park_server_region -> publisherType
        val serverRegion = SDKConfig.getParkConfigString("park_server_region")
        // Matching is exact and case-sensitive, so "Lilith" is logged as unknown. An empty string
        // is treated as unset and gives null without a warning.
        val serverPublisherType: PublisherType? = when (serverRegion) {
            "lilith" -> PublisherType.TYPE_LILITH
            "farlight" -> PublisherType.TYPE_FARLIGHT
            "" -> null
            else -> {
                LLog.w(TAG, "parseParkConfigRegion: unknown park_server_region = $serverRegion")
                null
            }
        }
        
        // TAIWAN and OTHER both map to TYPE_ABROAD. For example, a value equal to
        // PublishRegion.VIETNAM.type gives TYPE_VIETNAM, while unknown values are logged and give
        // null.
        val gameAreaCodeType: AreaCodeType? = when (gameRegion) {
            PublishRegion.MAINLAND.type -> AreaCodeType.TYPE_DOMESTIC
            PublishRegion.TAIWAN.type, PublishRegion.OTHER.type -> AreaCodeType.TYPE_ABROAD
            PublishRegion.VIETNAM.type -> AreaCodeType.TYPE_VIETNAM
            "" -> null
            else -> {
                LLog.w(TAG, "parseParkConfigRegion: unknown park_game_publish_region = $gameRegion")
                null
            }
        }
        
        return Pair(serverPublisherType, gameAreaCodeType)
    }
}
