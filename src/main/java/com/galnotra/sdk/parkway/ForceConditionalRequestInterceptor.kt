package com.galnotra.sdk.parkway

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor: marks every successful parkway response "no-cache", so the disk cache keeps
 * it and revalidates it on each request (If-None-Match / If-Modified-Since, 304 from the server).
 */
class ForceConditionalRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) return response
        return response.newBuilder().header("Cache-Control", "no-cache").removeHeader("Pragma").build()
    }
}
