/*
 * Rewrites each request's host to entries of the SDKConfig host list, trying them in order from a
 * shared starting index and returning the first successful response. intercept wraps doIntercept
 * so every failure leaves as an IOException. The starting index only moves forward and is shared
 * by all calls through this instance, so once a host fails, later requests skip it.
 */
package com.galnotra.sdk.httpkit

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Deprecated; OkHttpDefaults uses SDKRetryInterceptor instead.
 */
@Deprecated("")
class RetryInterceptor : Interceptor {
    /**
     * This is the index of the first host to try. It is only ever raised and never reset, so a
     * host skipped once stays skipped for this instance.
     */
    @Volatile
    private var currentHostIndex = 0

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            doIntercept(chain)
        } catch (e: IOException) {
            LLog.re(TAG, "doIntercept io", e)
            throw e
        } catch (e: Exception) {
            LLog.re(TAG, "doIntercept exception", e)
            throw IOException("unknow retry exception", e)
        }
    }

    @Throws(Exception::class)
    private fun doIntercept(chain: Interceptor.Chain): Response {
        val requestUrlList = SDKConfig.configParams.sdkHostList
        var request = chain.request()
        val size = requestUrlList.size

        // If currentHostIndex is already at or past size, the loop runs zero times and the
        // unmodified request goes out at the end.
        for (i in currentHostIndex until size) {
            try {
                request = request.newBuilder()
                    .url(
                        request.url.newBuilder()
                            .host(requestUrlList[i].toHttpUrl().host)
                            .build()
                    )
                    .build()

                // The query is dropped before logging so request parameters do not reach the trace
                // log.
                val removeQueryUrl = request.url.newBuilder().query(null).build()
                LLog.reportTraceLog(
                    TAG,
                    "request = ${request.method} $removeQueryUrl"
                )
            } catch (e: Exception) {
                LLog.reportTraceLog(TAG, "updateUrl")
                continue
            }

            // The last host is proceeded without a catch, so its response, failed or not, or its
            // exception goes straight to the caller.
            if (i == requestUrlList.size - 1) {
                return chain.proceed(request)
            }

            try {
                val response = chain.proceed(request)
                if (response.isSuccessful) {
                    LLog.reportTraceLog(TAG, "response success")
                    return response
                }
                val removeQueryUrl =
                    request.url.newBuilder().query(null).build()
                LLog.reportTraceLog(
                    TAG,
                    "response fail, request = ${request.method} $removeQueryUrl, code = ${response.code}"
                )
                response.close()
            } catch (e: Exception) {
                LLog.reportTraceLog(TAG, "exception = $e")
            }

            // With three hosts, a failure on index 0 sets the index to 1. A concurrent call that
            // already moved it to 2 is not pulled back, because of the greater-than check.
            synchronized(this) {
                if (i + 1 < requestUrlList.size) {
                    if (i + 1 > currentHostIndex) {
                        currentHostIndex = i + 1
                    }
                }
            }

        }

        // This is reached only when the last hosts' URLs failed to rewrite or the loop never ran;
        // it sends whatever request was last built.
        return chain.proceed(request)
    }

    companion object {
        private const val TAG = "RetryInterceptor"
    }
}
