/*
 * Holds one shared OkHttp dispatcher and connection pool, and builds two singleton clients from
 * the same builder. The general client keeps OkHttp's defaults. The SDK server client turns off
 * OkHttp's own connection retry and lets SDKRetryInterceptor switch hosts instead. Any client made
 * later with defaultClientBuilder shares the same threads and pooled connections.
 */
package com.galnotra.sdk.httpkit

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object OkHttpDefaults
{
    // These are declared before the clients because object properties initialize in order, and the
    // builder reads both when the clients are created.
    private val dispatcher = Dispatcher()
    private val connectionPool = ConnectionPool()

    private val defaultClient: OkHttpClient =
        defaultClientBuilder()
            .addInterceptor(HostOverride)
            .build()

    fun defaultClient(): OkHttpClient
    {
        return defaultClient
    }

    /**
     * this client is used for requests send to sdk server
     */
    private val sdkServerClient: OkHttpClient =
        defaultClientBuilder()
            // Server-side API retry: disable default connection retry
            .retryOnConnectionFailure(false)
            // Server-side API retry: use domain list in SDKConfig to retry
            .addInterceptor(SDKRetryInterceptor())
            .addInterceptor(HostOverride)
            .build()

    /**
     * client used to send request to sdk server
     */
    fun sdkServerClient(): OkHttpClient
    {
        return sdkServerClient
    }

    /**
     * builder sharing the common dispatcher and connection pool, with default timeouts; add
     * HostOverride as the last application interceptor before build
     */
    fun defaultClientBuilder(): OkHttpClient.Builder
    {
        // The connect timeout limits each connection attempt to 10 s. callTimeout caps the whole
        // call at 60 s, including every host retry done inside the interceptor chain.
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectionPool(connectionPool)
            .connectTimeout(10, TimeUnit.SECONDS)
            // total
            .callTimeout(60, TimeUnit.SECONDS)
    }
}
