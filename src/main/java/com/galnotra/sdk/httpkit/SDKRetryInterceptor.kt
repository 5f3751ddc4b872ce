/*
 * Sends every SDK server request through the configured host list, keeping the original path and
 * query and replacing only the host. Hosts are tried as a ring starting from the one that last
 * succeeded, each up to twice. The first successful response is returned, and its host is
 * remembered for later calls; a client error (4xx) is returned at once. intercept turns any non-IO
 * failure into an IOException.
 */
package com.galnotra.sdk.httpkit

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * SDK server 端的重试拦截器，对于客户端来讲，一直使用同一个 URL 形式，由这个拦截器在内部切换 host，对应用透明
 */
internal class SDKRetryInterceptor : Interceptor {
    /**
     * This is the index of the host that last returned a success. It is read once per call as the
     * ring's start, so concurrent calls may start from different hosts.
     */
    @Volatile
    private var currentHostIndex = 0
    private val tag = "SDKRetryInterceptor"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            doIntercept(chain)
        } catch (e: IOException) {
            LLog.re(tag, "doIntercept io", e)
            throw e
        } catch (e: Exception) {
            LLog.re(tag, "doIntercept exception", e)
            throw IOException("unknown retry exception", e)
        }
    }

    @Throws(Exception::class)
    private fun doIntercept(chain: Interceptor.Chain): Response {
        // 逐个尝试，首次调用不切换，一个 host 调用失败，就切换至下一个
        val hosts = SDKConfig.configParams.sdkHostList

        // 如果没有配置 host，使用原始请求
        if (hosts.isEmpty()) {
            return chain.proceed(chain.request())
        }

        val original = chain.request()
        var lastException: Exception? = null

        // 从当前 host 索引开始尝试所有 hosts
        val startIndex = currentHostIndex
        val maxHosts = hosts.size

        for (offset in 0 until maxHosts) {
            // With 3 hosts and startIndex 2, hostIndex runs 2, 0, 1, so every host is tried once
            // per call.
            val hostIndex = (startIndex + offset) % hosts.size
            val host = hosts[hostIndex]

            // 更新请求 host
            val request = try {
                // A host string that does not parse as a URL skips that host without being
                // recorded as the exception for the final throw.
                original.newBuilder()
                    .url(
                        original.url.newBuilder()
                            .host(host.toHttpUrl().host)
                            .build()
                    )
                    .build()
            } catch (e: Exception) {
                LLog.reportTraceLog(tag, "update host error, host=$host e=$e")
                continue
            }

            // 对当前 host 最多请求两次
            for (retry in 0..1) {
                // Each host gets two attempts, so 3 hosts mean at most 6 proceed calls, all inside
                // the client's overall call timeout.
                try {
                    LLog.reportTraceLog(tag, "request host=$host retry=$retry")
                    val response = chain.proceed(request)

                    if (response.isSuccessful) {
                        // Storing the successful index makes the next call start at this host
                        // instead of the first entry.
                        synchronized(this) {
                            currentHostIndex = hostIndex
                        }
                        return response
                    }
                    // A client error is the server's answer to this request; another attempt or
                    // host gives the same, so the caller gets its status and body.
                    if (response.code in 400..499) return response

                    LLog.reportTraceLog(tag, "response fail host=$host retry=$retry code=${response.code}")
                    // Closing the failed response frees its connection before the next attempt on
                    // the same chain.
                    response.close()
                } catch (e: Exception) {
                    LLog.reportTraceLog(tag, "exception host=$host retry=$retry e=$e")
                    // HTTP error responses are never stored here. If every host only returned
                    // server errors, the generic IOException is thrown.
                    lastException = e
                }
            }
        }

        // 所有 host 都已尝试，抛出最后一次异常，没有异常时抛出通用异常
        throw lastException ?: IOException("All hosts retry failed")
    }
}
