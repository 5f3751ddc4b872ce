/*
 * Loads the typed config for an environment from a local cache or a remote request, then keeps it
 * fresh by polling while the app is in the foreground. getConfig decides from the cached entry's
 * freshness and environment whether to return it directly, request with a short or long timeout,
 * or fall back to it when the request fails. requestRemoteThenCache is the single path that
 * fetches, validates, checks the environment, stores the raw config and returns it. Both paths
 * share remoteRequestTimeByEnvId, which decides when the next poll is due. Polling starts and
 * stops on process resume and pause, so scheduleRemoteConfigPolling must be called once to
 * register that observer.
 */
package com.galnotra.sdk.parkway

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.SPUtil
import com.galnotra.sdk.common.util.runOnUiThread
import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object ParkwayConfigManager {
    private const val TAG = "ParkwayConfigManager"
    private val localConfigManager = ParkwayLocalConfigManager()
    private val configValidator = ParkwayConfigValidator()

    @Throws(GetParkwayConfigException::class)
    suspend fun getConfig(
        params: ParkwayConfigParams,
        timeoutWithCache: Long,
        timeoutWithoutCache: Long
    ): ConfigPair<ParkWayInfo?, ReportJsonInfo?> = withContext(Dispatchers.IO) {
        val ipaManager = ParkwayIPAManager()
        val expectedEnvironment = params.environment
        val localConfig = localConfigManager.getLocalConfig(params.envId)
        if (localConfig != null) {
            LLog.i(TAG, "[localConfig] ts=${localConfig.timestamp}, tag=${localConfig.tag}")
        }
        // The cache counts as usable only when the validator says no update is needed and its
        // environment matches. A fresh cache with the wrong environment is tracked separately, so
        // a failed request can end in a mismatch error instead of the raw error.
        val hasLocalCache = !configValidator.shouldUpdate(localConfig)
        val matchesEnvironment = configValidator.matchesEnvironment(localConfig, expectedEnvironment)
        val localCacheValid = hasLocalCache && matchesEnvironment
        val localEnvironmentMismatch = hasLocalCache && !matchesEnvironment
        val environmentDetail = "expected=${expectedEnvironment}, actual=${configValidator.environmentOf(localConfig)}, tag=${localConfig?.tag}"
        if (localEnvironmentMismatch) {
            LLog.w(TAG, "local environment not match: $environmentDetail")
        }
        if (localCacheValid) {
            LLog.i(TAG, "environment matched: $environmentDetail")
        }
        val requestTimeout = if (localCacheValid) timeoutWithCache else timeoutWithoutCache
        LLog.d(TAG, "requestRemoteThenCache localCache is valid : $localCacheValid, timeout $requestTimeout")
        // With a usable cache and a cache timeout of 5 or less, the cached pair is returned and no
        // request is made at all.
        if (localCacheValid && requestTimeout <= 5) {
            return@withContext localConfig!!
        }
        try {
            return@withContext requestRemoteThenCache(params, "getConfig", requestTimeout)
        } catch (e: ParkwayEnvironmentMismatchException) {
            LLog.d(TAG, "requestRemoteThenCache environment not match, no fallback")
            throw e
        } catch (e: GetParkwayConfigException) {
            LLog.d(TAG, "requestRemoteThenCache exception(${e.errCode}): ${e.message}")
            if (localCacheValid) {
                LLog.d(TAG, "requestRemoteThenCache timeout, use local config")
                // Clearing the timestamp makes the poller's next elapsed-time check count from 0,
                // so its delay goes negative and it requests again on its next pass instead of
                // waiting a full interval.
                remoteRequestTimeByEnvId.remove(params.envId)
                return@withContext localConfig!!
            }
            // After cancellation the error is rethrown without running the diagnosis.
            if (!isActive) {
                throw e
            }
            ipaManager.diagnosis(params)
            if (localEnvironmentMismatch) {
                LLog.w(TAG, "remote failed(${e.errCode}) and local environment not match")
                throw ParkwayEnvironmentMismatchException("local environment not match", e)
            }
            LLog.d(TAG, "requestRemoteThenCache fail, local config is empty, throw it")
            throw e
        }
    }

    @Throws(GetParkwayConfigException::class)
    private suspend fun requestRemoteThenCache(
        params: ParkwayConfigParams,
        reason: String,
        timeout: Long = 10000
    ): ConfigPair<ParkWayInfo?, ReportJsonInfo?> {
        val envId = params.envId
        val expectedEnvironment = params.environment
        LLog.i(TAG, "requestRemoteThenCache: $envId, env=$expectedEnvironment, reason: $reason")
        // The time is stamped before the request, so failed requests also push back the next poll.
        remoteRequestTimeByEnvId[envId] = System.currentTimeMillis()
        val remoteConfigManager = ParkwayRemoteConfigManager(timeout)
        val remoteConfig = remoteConfigManager.getRawConfig(params, SDKConfig.isForeign, SDKConfig.isFarlight)
        val typedConfig = remoteConfig.toTyped()
        // Nothing is cached unless the config passes validation and matches the expected
        // environment, so a bad response never replaces a good cache.
        if (!configValidator.validate(typedConfig)) {
            throw GetParkwayConfigException("10001001", "invalid config")
        }
        val actualEnvironment = configValidator.environmentOf(typedConfig)
        if (!configValidator.matchesEnvironment(typedConfig, expectedEnvironment)) {
            LLog.e(TAG, "environment not match: expected=$expectedEnvironment, actual=$actualEnvironment")
            throw ParkwayEnvironmentMismatchException("environment not match")
        }
        LLog.i(TAG, "environment matched: expected=$expectedEnvironment, actual=$actualEnvironment, tag=${remoteConfig.tag}")
        localConfigManager.putRawCache(envId, remoteConfig)
        // A missing grey-scale value is stored as 0.
        val adkitGreyScale = typedConfig?.reportConfig?.adkitGreyScale ?: 0
        SPUtil.put("use_ad_kit", adkitGreyScale)
        return typedConfig!!
    }

    private const val REMOTE_CONFIG_POLLING_INTERVAL_MS = 1_800_000L // 30分钟
    private var remoteConfigPollingJob: Job? = null
    private val remoteConfigPollingLock = Any()
    private val remoteConfigPollingScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    /**
     * Maps envId to the wall-clock time of its last remote attempt; written by
     * requestRemoteThenCache, cleared on fallback to cache, read by the poller.
     */
    private val remoteRequestTimeByEnvId = ConcurrentHashMap<String, Long>()
    private val didAddProcessLifecycleObserver = AtomicBoolean(false)

    fun shouldUpdateConfig(params: ParkwayConfigParams): Boolean {
        val localConfig = localConfigManager.getLocalConfig(params.envId)
        return configValidator.shouldUpdate(localConfig, params.environment)
    }

    private fun startRemoteConfigPolling() {
        LLog.d(TAG, "startRemoteConfigPolling")
        // The lock keeps a running job from being duplicated when resume events race; a finished
        // job is cancelled and replaced.
        synchronized(remoteConfigPollingLock) {
            val existingJob = remoteConfigPollingJob
            if (existingJob != null) {
                if (existingJob.isActive) {
                    LLog.d(TAG, "remoteConfigPollingJob is already running")
                    return
                }
                existingJob.cancel()
            }
            remoteConfigPollingJob = remoteConfigPollingScope.launch {
                doRemoteConfigPolling()
            }
        }
    }

    /**
     * Each pass rereads SDKConfig.envId and waits out the rest of the interval since that env's
     * last request. Example: a request 600,000 ms ago gives 1,800,000 − 600,000 = 1,200,000 ms of
     * delay, then the loop checks again.
     */
    private suspend fun CoroutineScope.doRemoteConfigPolling() {
        while (isActive) {
            val envId = SDKConfig.envId
            val timeSinceLastRequest = System.currentTimeMillis() - (remoteRequestTimeByEnvId[envId] ?: 0L)
            val delayUntilNextRequest = REMOTE_CONFIG_POLLING_INTERVAL_MS - timeSinceLastRequest
            if (delayUntilNextRequest > 0) {
                LLog.d(TAG, "delayUntilNextRequest: $delayUntilNextRequest")
                delay(delayUntilNextRequest)
                continue
            }
            pollOnce()
            LLog.d(TAG, "restart polling")
            delay(REMOTE_CONFIG_POLLING_INTERVAL_MS)
        }
    }

    /**
     * All errors are logged and swallowed, so one failed poll does not end the loop.
     */
    internal suspend fun pollOnce() {
        try {
            val params = ParkwayConfigParams.current()
            requestRemoteThenCache(params, "polling")
        } catch (throwable: Throwable) {
            LLog.e(TAG, "remote config polling error", throwable)
        }
    }

    private fun stopRemoteConfigPolling() {
        LLog.d(TAG, "stopRemoteConfigPolling")
        synchronized(remoteConfigPollingLock) {
            val existingJob = remoteConfigPollingJob
            existingJob?.cancel()
            remoteConfigPollingJob = null
        }
    }

    private fun observeProcessLifecycle() {
        // compareAndSet makes sure the observer is added only once per process, even if scheduling
        // is called repeatedly.
        if (!didAddProcessLifecycleObserver.compareAndSet(false, true)) {
            return
        }
        // Lifecycle observers are added on the main thread, as androidx lifecycle requires.
        runOnUiThread {
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {
                            LLog.i(TAG, "onAppForeground")
                            startRemoteConfigPolling()
                        }
                        Lifecycle.Event.ON_PAUSE -> {
                            LLog.i(TAG, "onAppBackground")
                            stopRemoteConfigPolling()
                        }
                        else -> Unit
                    }
                }
            )
        }
    }

    /**
     * Polling does not start here; it begins on the next ON_RESUME event and stops on ON_PAUSE.
     */
    fun scheduleRemoteConfigPolling() {
        LLog.d(TAG, "scheduleRemoteConfigPolling")
        observeProcessLifecycle()
    }

}
