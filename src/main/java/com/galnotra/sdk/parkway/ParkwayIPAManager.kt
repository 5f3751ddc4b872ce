/*
 * Runs network diagnostics against every Parkway endpoint for one config request. A generation
 * counter makes sure work started before cancelPendingDiagnosis is dropped. Each instance records
 * the shared generation when it is created. diagnosis checks that value, builds one URL per
 * endpoint, and submits the run to DiagnosisReflect under a fixed key. runDiagnosis checks the
 * generation again before starting mtr and http probes for each URL. cancelPendingDiagnosis raises
 * the counter and cancels queued work, which makes every existing instance stale.
 */
package com.galnotra.sdk.parkway

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.diagnosis.DiagnosisReflect
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.concurrent.atomic.AtomicInteger

/**
 * Parkway 配置 IPA（网络诊断）管理器。
 *
 * 通过 [DiagnosisReflect] 跨模块调用客户端诊断能力。
 */
class ParkwayIPAManager {

    /**
     * This snapshot is taken at construction. An instance created before the latest cancel never
     * runs diagnostics.
     */
    private val generation = currentGeneration.get()

    fun diagnosis(params: ParkwayConfigParams) {
        if (isStale()) {
            LLog.d(TAG, "sdk uninitialized after fetch started, skip diagnosis")
            return
        }
        val urlList = buildDiagnosisUrls(params)
        if (urlList.isEmpty()) {
            return
        }

        // A false result means the work was not accepted. An accepted block may run later, which
        // is why runDiagnosis checks staleness again.
        val submitted = DiagnosisReflect.runWhenValid(PENDING_KEY) {
            runDiagnosis(urlList)
        }
        if (!submitted) {
            LLog.d(TAG, "diagnosis not available.")
        }
    }

    private fun isStale(): Boolean {
        return generation != currentGeneration.get()
    }

    /**
     * The endpoint list depends on the isForeign and isFarlight flags. Each URL keeps the
     * endpoint's scheme and host, replaces the path with the config path, and adds a "v" parameter
     * holding the current milliseconds. An endpoint that fails to parse is logged and dropped, so
     * the result may be shorter than the endpoint list, or empty.
     */
    private fun buildDiagnosisUrls(params: ParkwayConfigParams): List<String> {
        val isForeign = SDKConfig.isForeign
        val isFarlight = SDKConfig.isFarlight
        val endpoints = ParkwayEndpoint.getEndpointList(isForeign, isFarlight)
        return endpoints.mapNotNull { endpoint ->
            try {
                endpoint.toHttpUrl().newBuilder()
                    .encodedPath(ParkwayEndpoint.getConfigPath(params))
                    .addQueryParameter("v", System.currentTimeMillis().toString())
                    .build()
                    .toString()
            } catch (e: Exception) {
                LLog.d(TAG, "parkway diagnosis exception $e")
                // try next endpoint
                null
            }
        }
    }

    private fun runDiagnosis(urlList: List<String>) {
        // A cancel may have happened between submission and this run.
        if (isStale()) {
            LLog.d(TAG, "sdk uninitialized before diagnosis run, skip")
            return
        }

        // Both probes start for every URL, and their results are only logged.
        urlList.forEach { url ->
            LLog.d(TAG, "parkway diagnosis endpoint: $url")
            DiagnosisReflect.mtr(url) { type, ret ->
                LLog.d(TAG, "mtr response, type=$type, ret=$ret")
            }

            DiagnosisReflect.http(url) { type, ret ->
                LLog.d(TAG, "http response, type=$type, ret=$ret")
            }
        }
    }

    companion object {
        private const val TAG = "ParkwayIPAManager"
        private const val PENDING_KEY = "parkway_ipa"
        /**
         * Shared by all instances and starts at 0. Incrementing it invalidates every instance
         * created earlier.
         */
        private val currentGeneration = AtomicInteger()

        @JvmStatic
        fun cancelPendingDiagnosis() {
            // The counter is raised before the pending work is cancelled. A block that still
            // starts will then see itself as stale and return.
            currentGeneration.incrementAndGet()
            DiagnosisReflect.cancelPending(PENDING_KEY)
        }
    }
}
