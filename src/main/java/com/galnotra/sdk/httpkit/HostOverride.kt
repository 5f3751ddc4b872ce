package com.galnotra.sdk.httpkit

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Points the app's requests at the server that the "sdk.server" setting names (a system property such
 * as http://127.0.0.1:8080): scheme, host and port are replaced, path and query kept, and the original
 * host goes along in the X-Original-Host header. Without the setting nothing changes. Add it as the
 * last application interceptor, so that host failover still sees the hosts the code names.
 */
object HostOverride : Interceptor {
    const val PROPERTY = "sdk.server"

    @JvmStatic
    fun server(): HttpUrl? = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrlOrNull()

    /** The URL pointed at the setting's server, for clients other than OkHttp. */
    @JvmStatic
    fun rewrite(url: String): String {
        val target = server() ?: return url
        val parsed = url.toHttpUrlOrNull() ?: return url
        return parsed.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build().toString()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val target = server() ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url.host).build())
    }
}
