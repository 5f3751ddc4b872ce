/*
 * Fetches two text payloads, a main config and a report config, trying endpoints in order until
 * one endpoint returns both. For each endpoint the two requests run concurrently. Any failure is
 * rethrown as GetParkwayConfigException with a code prefix showing which request failed.
 */
package com.galnotra.sdk.parkway

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import okhttp3.HttpUrl.Companion.toHttpUrl

class ParkwayRemoteConfigManager(
    private val timeout: Long,
    private val httpClient: ParkwayHttpClient = ParkwayHttpClient(timeout)
) {
    suspend fun getRawConfig(
        params: ParkwayConfigParams,
        isForeign: Boolean,
        isFarlight: Boolean
    ): ConfigPair<String, String> = supervisorScope {
        val endpoints = ParkwayEndpoint.getEndpointList(isForeign, isFarlight)
        var lastConfigResult: Result<String>? = null
        var lastReportResult: Result<String>? = null

        for (endpoint in endpoints) {
            val configAsync = async {
                fetchParkwayConfig(endpoint, params)
            }
            val reportAsync = async {
                fetchReportConfig(endpoint, params)
            }

            // Under supervisorScope a failed async neither cancels its sibling nor the scope;
            // await rethrows the failure, which runCatching captures.
            lastConfigResult = runCatching { configAsync.await() }
            lastReportResult = runCatching { reportAsync.await() }
            val configResult = lastConfigResult.getOrNull()
            val reportResult = lastReportResult.getOrNull()

            // A single success is discarded, so the next endpoint must serve both payloads again.
            if (configResult != null && reportResult != null) {
                return@supervisorScope ConfigPair(
                    configResult,
                    reportResult,
                    System.currentTimeMillis(),
                    "network"
                )
            }
        }
        // Surface the failure from the last endpoint tried, if any
        lastConfigResult?.getOrThrow()
        // A config failure is thrown first, so a report failure surfaces only when the last config
        // fetch succeeded. With an empty endpoint list both results stay null and the exception
        // below is thrown.
        lastReportResult?.getOrThrow()
        throw GetParkwayConfigException("-2", "no result")
    }

    private suspend fun fetchParkwayConfig(endpoint: String, params: ParkwayConfigParams): String =
        withErrorCode("10002") {
            // The v parameter carries the current time in milliseconds, so every request URL
            // differs.
            val url = endpoint.toHttpUrl().newBuilder()
                .encodedPath(ParkwayEndpoint.getConfigPath(params))
                .addQueryParameter("v", System.currentTimeMillis().toString())
                .build()
            httpClient.fetchString(url).orEmpty()
        }

    private suspend fun fetchReportConfig(endpoint: String, params: ParkwayConfigParams): String =
        withErrorCode("10003") {
            val url = endpoint.toHttpUrl().newBuilder()
                .encodedPath(ParkwayEndpoint.getReportConfigPath(params))
                .addQueryParameter("v", System.currentTimeMillis().toString())
                .build()
            httpClient.fetchString(url).orEmpty()
        }

    /**
     * Being inline lets the block call suspending functions from the suspending callers.
     */
    private inline fun <T> withErrorCode(
        errorCode: String,
        block: () -> T
    ): T = try {
        block()
    } catch (ex: GetParkwayConfigException) {
        // Codes are prefixed, e.g. inner "404" under "10002" becomes "10002404"; "-2" passes
        // through unchanged.
        val finalCode = if (ex.errCode == "-2") {
            ex.errCode
        } else {
            errorCode + ex.errCode
        }
        throw GetParkwayConfigException(finalCode, ex.errMsg, ex.cause)
    } catch (ex: CancellationException) {
        throw ex
    } catch (ex: Throwable) {
        // A null message becomes an empty string.
        throw GetParkwayConfigException(errorCode, ex.message.orEmpty(), ex)
    }
}
